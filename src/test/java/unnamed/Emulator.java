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
            for (int i = 0; i < 200 && (midlet == null || current() == null); i++) {
                Thread.sleep(50);
                midlet = MIDletBridge.getCurrentMIDlet();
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

    /** What the device's screen shows now, one ARGB int a pixel, row by row. */
    static int[] snapshot() {
        Image image = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
