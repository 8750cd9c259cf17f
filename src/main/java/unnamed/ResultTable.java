package unnamed;

import TouchMaths_V2.TextInputMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Shows sampled values of f as a graph: both axes and the curve through the samples, scaled so
 * the samples fill the screen. A tap or any key returns to the main canvas.
 */
public final class ResultTable extends Canvas {

    private static final int MARGIN = 2;

    private TextInputMIDlet midlet;
    private double[] xValues;
    private double[] yValues;

    public ResultTable() {
        setFullScreenMode(true);
    }

    /**
     * Makes a graph of the samples (xValues[i], yValues[i]) the current screen.
     */
    public static void show(TextInputMIDlet midlet, double[] xValues, double[] yValues) {
        ResultTable table = new ResultTable();
        table.midlet = midlet;
        table.xValues = xValues;
        table.yValues = yValues;
        Display.getDisplay(midlet).setCurrent(table);
    }

    protected void paint(Graphics g) {
        int left = MARGIN;
        int top = MARGIN;
        int right = getWidth() - 1 - MARGIN;
        int bottom = getHeight() - 1 - MARGIN;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The ranges cover the finite samples only; NaN and infinite values are not drawn.
        double xMin = 0;
        double xMax = 0;
        double yMin = 0;
        double yMax = 0;
        boolean found = false;
        for (int i = 0; i < xValues.length; i++) {
            if (isFinite(xValues[i]) && isFinite(yValues[i])) {
                if (!found || xValues[i] < xMin) {
                    xMin = xValues[i];
                }
                if (!found || xValues[i] > xMax) {
                    xMax = xValues[i];
                }
                if (!found || yValues[i] < yMin) {
                    yMin = yValues[i];
                }
                if (!found || yValues[i] > yMax) {
                    yMax = yValues[i];
                }
                found = true;
            }
        }
        // A range of a single value is widened by 1 each way, so a constant f is drawn across
        // the middle of the screen.
        if (xMax == xMin) {
            xMin -= 1;
            xMax += 1;
        }
        if (yMax == yMin) {
            yMin -= 1;
            yMax += 1;
        }

        // Each axis goes through 0, or along the edge nearest to 0 when 0 is out of range.
        int axisY;
        if (yMin > 0) {
            axisY = bottom;
        } else if (yMax < 0) {
            axisY = top;
        } else {
            axisY = toScreen(0, yMax, yMin, top, bottom);
        }
        int axisX;
        if (xMin > 0) {
            axisX = left;
        } else if (xMax < 0) {
            axisX = right;
        } else {
            axisX = toScreen(0, xMin, xMax, left, right);
        }
        g.setColor(0x000000);
        g.drawLine(left, axisY, right, axisY);
        g.drawLine(axisX, top, axisX, bottom);

        // Neighbouring finite samples are joined; a sample that is not finite breaks the curve.
        g.setColor(0x0000FF);
        boolean joined = false;
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i < xValues.length; i++) {
            if (isFinite(xValues[i]) && isFinite(yValues[i])) {
                int x = toScreen(xValues[i], xMin, xMax, left, right);
                int y = toScreen(yValues[i], yMax, yMin, top, bottom);
                if (joined) {
                    g.drawLine(lastX, lastY, x, y);
                } else {
                    g.drawLine(x, y, x, y);
                }
                lastX = x;
                lastY = y;
                joined = true;
            } else {
                joined = false;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        midlet.mainCanvas.show();
    }

    protected void pointerPressed(int x, int y) {
        midlet.mainCanvas.show();
    }

    /**
     * Maps value from the range from..to onto the pixels low..high.
     */
    private static int toScreen(double value, double from, double to, int low, int high) {
        return low + (int) ((value - from) / (to - from) * (high - low) + 0.5);
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
