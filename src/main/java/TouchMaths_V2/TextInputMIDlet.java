package TouchMaths_V2;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GraphCanvas;

/**
 * The MIDlet. It loads the images that the screens draw, creates the one GraphCanvas and shows
 * it.
 */
public class TextInputMIDlet extends MIDlet {

    // Images of the menu screens, the bottom bar, the pop-up arrows and the 3D-plot help. Each is
    // loaded from /Images/<name>.png in startApp.
    public static Image ArrowD;
    public static Image ArrowL;
    public static Image ArrowR;
    public static Image ArrowU;
    public static Image Back;
    public static Image BackToScreen;
    public static Image Clear;
    public static Image Conversion;
    public static Image Done;
    public static Image Equation;
    public static Image Exit;
    public static Image Forward;
    public static Image Fourier;
    public static Image Function;
    public static Image Graph;
    public static Image Graph3D;
    public static Image Help;
    public static Image Interpolation;
    public static Image LinearSystem;
    public static Image Matrix;
    public static Image Menu;
    public static Image PeriodicTable;
    public static Image RDOWN;
    public static Image RL;
    public static Image RM;
    public static Image RP;
    public static Image RR;
    public static Image RUP;
    public static Image Regression;
    public static Image Statistics;
    public static Image calculator;
    public static Image cancel;
    public static Image down_active;
    public static Image down_inactive;
    public static Image hourglass;
    public static Image integral;
    public static Image up_active;
    public static Image up_inactive;

    /**
     * The main canvas. Other screens return to it with mainCanvas.show().
     */
    public GraphCanvas mainCanvas;

    /**
     * On the first start, loads the images, creates the canvas and shows it. On a resume after
     * pauseApp the screen that was current stays current.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (mainCanvas != null) {
            return;
        }
        try {
            ArrowD = loadImage("ArrowD");
            ArrowL = loadImage("ArrowL");
            ArrowR = loadImage("ArrowR");
            ArrowU = loadImage("ArrowU");
            Back = loadImage("Back");
            BackToScreen = loadImage("BackToScreen");
            Clear = loadImage("Clear");
            Conversion = loadImage("Conversion");
            Done = loadImage("Done");
            Equation = loadImage("Equation");
            Exit = loadImage("Exit");
            Forward = loadImage("Forward");
            Fourier = loadImage("Fourier");
            Function = loadImage("Function");
            Graph = loadImage("Graph");
            Graph3D = loadImage("Graph3D");
            Help = loadImage("Help");
            Interpolation = loadImage("Interpolation");
            LinearSystem = loadImage("LinearSystem");
            Matrix = loadImage("Matrix");
            Menu = loadImage("Menu");
            PeriodicTable = loadImage("PeriodicTable");
            RDOWN = loadImage("RDOWN");
            RL = loadImage("RL");
            RM = loadImage("RM");
            RP = loadImage("RP");
            RR = loadImage("RR");
            RUP = loadImage("RUP");
            Regression = loadImage("Regression");
            Statistics = loadImage("Statistics");
            calculator = loadImage("calculator");
            cancel = loadImage("cancel");
            down_active = loadImage("down_active");
            down_inactive = loadImage("down_inactive");
            hourglass = loadImage("hourglass");
            integral = loadImage("integral");
            up_active = loadImage("up_active");
            up_inactive = loadImage("up_inactive");
        } catch (IOException e) {
            // An image missing from the JAR leaves the MIDlet unable to start.
            throw new MIDletStateChangeException(e.toString());
        }
        // The GraphCanvas constructor does not make itself current, so it is shown here.
        mainCanvas = new GraphCanvas(this);
        Display.getDisplay(this).setCurrent(mainCanvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The second soft key (-7) on a menu screen with no pop-up open. On those screens the
     * bottom-right button is Exit (drawn by drawBottomBar, and a tap on it calls exit()), so this
     * key ends the MIDlet as well.
     */
    public void openTextInput() {
        exit();
    }

    private static Image loadImage(String name) throws IOException {
        return Image.createImage("/Images/" + name + ".png");
    }
}
