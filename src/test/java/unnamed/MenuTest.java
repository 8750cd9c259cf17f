package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import TouchMaths_V2.TextInputMIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** Menu → MathPro shows the About text; its Back button returns to a menu page. */
    @Test
    public void aMathProShowsAbout() throws Exception {
        Emulator.start();
        GraphCanvas c = Emulator.canvas();
        openMenuItem(c, 2);
        assertTrue(c.editing);
        int[] screen = Emulator.snapshot();
        int blue = 0;
        for (int i = 0; i < screen.length; i++) {
            if ((screen[i] & 0xFFFFFF) == 0x0000FF) {
                blue++;
            }
        }
        assertTrue("About text drawn", blue > 100);
        Emulator.tap(c.getWidth() - 2, c.getHeight() - 2);
        assertFalse(c.editing);
        assertTrue(c.thirdMenuPageShown);
    }

    /**
     * Page 3, Conversion: Down picks mi > km, Done asks for the number; text that is not a
     * number leaves the entry open, 10 gives 10 mi in km.
     */
    @Test
    public void bConversion() throws Exception {
        GraphCanvas c = Emulator.canvas();
        Emulator.cell(4);
        assertTrue(c.menuOpen);
        bottomBar(c, down(c));
        bottomBar(c, c.getWidth() / 2);
        Emulator.type("1+");
        Emulator.done();
        assertTrue(c.numberEntry);
        assertEquals(0.0, c.value, 0.0);
        Emulator.key(10);
        Emulator.type("0");
        Emulator.done();
        assertEquals(16.09344, c.value, 1e-9);
    }

    /** Menu → Language → Français: every label turns French. */
    @Test
    public void cLanguageSwitch() throws Exception {
        GraphCanvas c = Emulator.canvas();
        Emulator.tap(GraphCanvas.keypadMargin + 2, GraphCanvas.bottomY + 2);
        bottomBar(c, 2);
        assertTrue(c.thirdMenuPageShown);
        openMenuItem(c, 3);
        bottomBar(c, down(c));
        bottomBar(c, c.getWidth() / 2);
        assertEquals(1, GraphCanvas.languageIndex);
        assertFalse(c.menuOpen);
        assertTrue(c.thirdMenuPageShown);
    }

    /** A tap on a list row picks it for Done and leaves the list's text as it is. */
    @Test
    public void dLanguageRowTap() throws Exception {
        GraphCanvas c = Emulator.canvas();
        openMenuItem(c, 3);
        String list = Emulator.text();
        Emulator.tap(DisplayState.left + 2, DisplayState.topY + 2 * (GraphCanvas.font.getHeight() + DisplayState.lineGap) + 2);
        assertEquals(list, Emulator.text());
        bottomBar(c, c.getWidth() / 2);
        assertEquals(2, GraphCanvas.languageIndex);
    }

    /** Opens the Menu list at the bottom left and taps its item number item. */
    private static void openMenuItem(GraphCanvas c, int item) throws InterruptedException {
        Emulator.tap(2, c.getHeight() - 2);
        assertTrue(c.scrollActive);
        Emulator.tap(5, c.baseY + item * GraphCanvas.font.getHeight() + GraphCanvas.font.getHeight() / 2);
    }

    private static void bottomBar(GraphCanvas c, int x) throws InterruptedException {
        Emulator.tap(x, c.getHeight() - 2);
    }

    /** The x of the Down arrow: the second half of the gap between Back and Done. */
    private static int down(GraphCanvas c) {
        int back = TextInputMIDlet.BackToScreen.getWidth();
        int margin = (c.getWidth() / 2 - back - TextInputMIDlet.Done.getWidth() / 2) / 2;
        int offset = (margin - TextInputMIDlet.ArrowU.getWidth()) / 2;
        return margin + offset + back + TextInputMIDlet.ArrowD.getWidth() / 2;
    }
}
