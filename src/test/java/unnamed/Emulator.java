package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts the MIDlet once, headless in MicroEmulator, and drives it the way a user's taps do. */
final class Emulator {

    private static MIDlet midlet;

    private Emulator() {
    }

    static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "TouchMaths_V2.TextInputMIDlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            // Display.getDisplay is not safe while startApp is still making the canvas, so the
            // display is asked for only once the MIDlet has its own.
            MIDlet started = null;
            for (int i = 0; i < 200 && (started == null || MIDletBridge.getMIDletAccess(started).getDisplayAccess() == null); i++) {
                Thread.sleep(50);
                started = MIDletBridge.getCurrentMIDlet();
            }
            midlet = started;
            for (int i = 0; i < 200 && current() == null; i++) {
                Thread.sleep(50);
            }
            settle();
        }
        return midlet;
    }

    static Displayable current() {
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static GraphCanvas canvas() {
        return (GraphCanvas) current();
    }

    /** Waits until the screen has painted what the last event asked for. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Displayable d = current();
            if (d instanceof javax.microedition.lcdui.Canvas) {
                ((javax.microedition.lcdui.Canvas) d).serviceRepaints();
            }
            Thread.sleep(100);
        }
    }

    static void tap(int x, int y) throws InterruptedException {
        canvas().pointerPressed(x, y);
        settle();
    }

    /** Taps key number index (row by row, 11 a row) of the on-screen keypad. */
    static void key(int index) throws InterruptedException {
        tap(GraphCanvas.keypadMargin + index % 11 * GraphCanvas.keyWidth + GraphCanvas.keyWidth / 2,
                GraphCanvas.keypadTop + index / 11 * GraphCanvas.keyHeight + GraphCanvas.keyHeight / 2);
    }

    /** Types text with the keypad keys, switching between its two key sets as needed. */
    static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            int index = indexOf(GraphCanvas.numberKeysShown ? DisplayState.numberKeyLabels : DisplayState.letterKeyLabels, c);
            if (index < 0) {
                key(GraphCanvas.numberKeysShown ? 46 : 44);
                index = indexOf(GraphCanvas.numberKeysShown ? DisplayState.numberKeyLabels : DisplayState.letterKeyLabels, c);
            }
            key(index);
        }
    }

    private static int indexOf(String[] labels, String c) {
        for (int i = 0; i < labels.length; i++) {
            if (c.equals(labels[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The keypad's Done key. */
    static void done() throws InterruptedException {
        key(42);
    }

    /** The edited text, its markers shown as '|' between lines. */
    static String text() {
        StringBuffer b = new StringBuffer();
        for (int i = 1; DisplayState.source[i] != '\f'; i++) {
            b.append(DisplayState.source[i] == '\r' ? '|' : DisplayState.source[i]);
        }
        return b.toString();
    }

    /** Taps cell number cell (0 to 5) of the menu page shown. */
    static void cell(int cell) throws InterruptedException {
        GraphCanvas c = canvas();
        tap(c.originX + cell % 2 * c.cellWidth + c.cellWidth / 2, c.gridTopY + cell / 2 * c.cellHeight + c.cellHeight / 2);
    }

    /** What the device's screen shows now, one ARGB int a pixel, row by row. */
    static int[] snapshot() {
        Image image = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
