package unnamed;

import java.util.TimerTask;

/**
 * Runs once after the "Evaluate first" message: repaints the canvas to remove it.
 */
public class EvalTask extends TimerTask {

    private final GraphCanvas canvas;

    public EvalTask(GraphCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.messageTimer.cancel();
        canvas.repaint();
    }
}
