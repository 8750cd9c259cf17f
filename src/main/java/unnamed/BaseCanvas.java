package unnamed;

import javax.microedition.lcdui.Canvas;

/** The full-screen canvas that GraphCanvas draws on. */
public abstract class BaseCanvas extends Canvas {
}
