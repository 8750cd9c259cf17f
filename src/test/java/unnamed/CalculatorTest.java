package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalculatorTest {

    /** Taps cell number cell of the calculator's 40-cell function grid (five a row). */
    private static void gridCell(int cell) throws InterruptedException {
        GraphCanvas c = Emulator.canvas();
        Emulator.tap(c.originX + cell % 5 * c.cellWidth + c.cellWidth / 2, c.gridTopY + cell / 5 * c.cellHeight + c.cellHeight / 2);
    }

    /**
     * Page 1, cell 0: keys typed on the keypad, Done shows the value and keeps it in ans; a
     * harmless mistake shows the error and the calculator stays usable; before activation a
     * restricted grid cell is drawn red and refused.
     */
    @Test
    public void calculatorShowsResults() throws Exception {
        Emulator.start();
        Emulator.cell(0);
        Emulator.type("2+3*4");
        assertEquals("2+3*4", Emulator.text());
        Emulator.done();
        assertEquals("14.0", GraphCanvas.resultText);

        gridCell(0);
        assertEquals("", Emulator.text());
        Emulator.type("ans*2");
        Emulator.done();
        assertEquals("28.0", GraphCanvas.resultText);

        gridCell(0);
        Emulator.type("(1+2");
        Emulator.done();
        assertTrue(GraphCanvas.error);
        gridCell(0);
        Emulator.type("7-1");
        Emulator.done();
        assertEquals("6.0", GraphCanvas.resultText);

        gridCell(0);
        assertEquals("sqrt(", DisplayState.calculatorLabels[10]);
        gridCell(10);
        assertEquals("", Emulator.text());
        GraphCanvas c = Emulator.canvas();
        int[] screen = Emulator.snapshot();
        int red = 0;
        for (int y = c.gridTopY + 2 * c.cellHeight; y < c.gridTopY + 3 * c.cellHeight; y++) {
            for (int x = 0; x < c.cellWidth; x++) {
                if ((screen[y * c.getWidth() + x] & 0xFFFFFF) == 0xFF0000) {
                    red++;
                }
            }
        }
        assertTrue(red > 5);
    }
}
