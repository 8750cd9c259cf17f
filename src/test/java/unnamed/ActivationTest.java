package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {

    /**
     * Menu → Activate shows an eight-character key; the code 1234 and Done run the check, which
     * shows "Wrong code" and then returns to a menu page, the device still not activated.
     */
    @Test
    public void aWrongCodeIsRefused() throws Exception {
        Emulator.start();
        GraphCanvas c = Emulator.canvas();
        Emulator.tap(2, c.getHeight() - 2);
        Emulator.tap(5, c.baseY + GraphCanvas.font.getHeight() / 2);
        assertEquals(8, DisplayState.randomKey.length());
        Emulator.type("1234");
        Emulator.done();
        assertTrue("message shown", waitFor(c, true));
        assertTrue("message gone", waitFor(c, false));
        assertTrue(c.firstMenuPageShown || c.secondMenuPageShown || c.thirdMenuPageShown);
        assertFalse(DisplayState.storedKey.equals(ParamStore.getKey()));
    }

    /** After the refused code the demo limit holds: degree 3 is refused (the prompt stays), degree 2 opens. */
    @Test
    public void bDemoLimitHolds() throws Exception {
        GraphCanvas c = Emulator.canvas();
        for (int i = 0; i < 2 && !c.firstMenuPageShown; i++) {
            Emulator.cell(c.thirdMenuPageShown ? 5 : 4);
        }
        Emulator.cell(4);
        Emulator.type("3");
        Emulator.done();
        assertTrue(GraphCanvas.editorActive);
        Emulator.key(10);
        Emulator.type("2");
        Emulator.done();
        assertFalse(GraphCanvas.editorActive);
        assertEquals(2, c.degree);
    }

    /** Waits up to 5 s until the "Wrong code" box is shown (or gone); true if it happened. */
    private static boolean waitFor(GraphCanvas c, boolean shown) throws InterruptedException {
        for (int i = 0; i < 50 && messagePixels(c) > 100 != shown; i++) {
            Thread.sleep(100);
            Emulator.settle();
        }
        return messagePixels(c) > 100 == shown;
    }

    /** Pixels of the message box colour inside the box of "Wrong code" at half height. */
    private static int messagePixels(GraphCanvas c) {
        int[] screen = Emulator.snapshot();
        int width = c.getWidth();
        int textWidth = GraphCanvas.font.stringWidth("Wrong code");
        int n = 0;
        for (int y = c.getHeight() / 2 + 1; y < c.getHeight() / 2 + GraphCanvas.font.getHeight(); y++) {
            for (int x = (width - textWidth) / 2 + 1; x < (width + textWidth) / 2; x++) {
                if ((screen[y * width + x] & 0xFFFFFF) == 0xD3DCFF) {
                    n++;
                }
            }
        }
        return n;
    }
}
