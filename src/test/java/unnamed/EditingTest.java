package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Editing the calculator's typed line: the keypad's arrows and a tap in the text move the cursor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditingTest {

    /** 123, left, 9 gives 1293; the right arrow moves on and the line stays drawn. */
    @Test
    public void a_rightArrowKeepsTheLineDrawn() throws Exception {
        Emulator.start();
        Emulator.cell(0);
        Emulator.type("123");
        Emulator.key(29);
        Emulator.type("9");
        int drawn = ink();
        Emulator.key(31);
        assertEquals("1293", Emulator.text());
        assertTrue(drawn > 20);
        assertEquals(drawn, ink());
    }

    /** Pixels of the typed line's row that are not its background. */
    private static int ink() {
        int[] screen = Emulator.snapshot();
        int width = Emulator.canvas().getWidth();
        int n = 0;
        for (int p = DisplayState.topY * width; p < (DisplayState.topY + GraphCanvas.font.getHeight()) * width; p++) {
            n += (screen[p] & 0xFFFFFF) != DisplayState.highlight ? 1 : 0;
        }
        return n;
    }

    /** A tap just right of the 2 in 123456 puts the cursor there: 9 goes in after the 2. */
    @Test
    public void b_tapInTheTextMovesTheCursor() throws Exception {
        GraphCanvas c = Emulator.canvas();
        Emulator.tap(c.originX + c.cellWidth / 2, c.gridTopY + c.cellHeight / 2);
        Emulator.type("123456");
        Emulator.tap(DisplayState.left + GraphCanvas.font.stringWidth("12") + 1, DisplayState.topY + GraphCanvas.font.getHeight() / 2);
        Emulator.type("9");
        assertEquals("1293456", Emulator.text());
        Emulator.done();
        assertEquals("1293456.0", GraphCanvas.resultText);
    }
}
