package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import TouchMaths_V2.TextInputMIDlet;
import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {

    /**
     * A tool left with its Menu key shows page 3 (mode 0 at start); Back and Forward cells move
     * between pages 3, 2 and 1; a tapped cell with no tool is highlighted and the page stays.
     */
    @Test
    public void aPagesByBackAndForward() throws Exception {
        Emulator.start();
        GraphCanvas c = Emulator.canvas();
        Emulator.cell(0);
        Emulator.tap(GraphCanvas.keypadMargin + 2, GraphCanvas.bottomY + 2);
        assertTrue(c.thirdMenuPageShown);
        Emulator.cell(5);
        assertTrue(c.secondMenuPageShown);
        Emulator.cell(3);
        assertTrue(c.secondMenuPageShown);
        assertEquals(0xFF00FF, cellCorner(c, 3));
        assertEquals(0xFFFFFF, cellCorner(c, 0));
        Emulator.cell(5);
        assertTrue(c.thirdMenuPageShown);
        assertFalse(c.secondMenuPageShown);
        Emulator.cell(5);
        assertTrue(c.secondMenuPageShown);
        Emulator.cell(4);
        assertTrue(c.firstMenuPageShown);
        assertFalse(c.secondMenuPageShown);
    }

    /** Exit, at the bottom right of a menu page, ends the MIDlet. */
    @Test
    public void bExitEndsTheMidlet() throws Exception {
        MIDlet midlet = Emulator.start();
        GraphCanvas c = Emulator.canvas();
        c.pointerPressed(c.getWidth() - TextInputMIDlet.Exit.getWidth() / 2, c.getHeight() - 2);
        c.serviceRepaints();
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    private static int cellCorner(GraphCanvas c, int cell) {
        int x = c.originX + cell % 2 * c.cellWidth + 3;
        int y = c.gridTopY + cell / 2 * c.cellHeight + 3;
        return Emulator.snapshot()[y * c.getWidth() + x] & 0xFFFFFF;
    }
}
