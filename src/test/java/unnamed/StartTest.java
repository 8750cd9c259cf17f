/*
 * Starts the MIDlet in the emulator and checks its first screen: the page 1 flag is set, each of
 * the six grid cells holds enough label pixels, and cell 0 carries the magenta highlight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** The MIDlet starts, shows GraphCanvas and paints page 1: six labelled cells, cell 0 highlighted. */
    @Test
    public void startShowsPageOne() throws Exception {
        Emulator.start();
        GraphCanvas canvas = Emulator.canvas();
        assertTrue(canvas.firstMenuPageShown);
        int[] screen = Emulator.snapshot();
        int width = canvas.getWidth();
        // Cells sit two to a row: cell % 2 picks the column and cell / 2 the row, so cell 3 is
        // column 1, row 1.
        for (int cell = 0; cell < 6; cell++) {
            int left = canvas.originX + cell % 2 * canvas.cellWidth;
            int top = canvas.gridTopY + cell / 2 * canvas.cellHeight;
            int ink = 0;
            // Starting 2 pixels in and stopping 1 short keeps the cell borders out of the count.
            for (int y = top + 2; y < top + canvas.cellHeight - 1; y++) {
                for (int x = left + 2; x < left + canvas.cellWidth - 1; x++) {
                    int pixel = screen[y * width + x] & 0xFFFFFF;
                    // Since && binds tighter than ||, white counts as label ink only in cell 0.
                    if (pixel == 0x000000 || pixel == 0xFFFFFF && cell == 0) {
                        ink++;
                    }
                }
            }
            assertTrue("cell " + cell + " has its label", ink > 10);
        }
        // This pixel, 3 in from the grid's corner, lies inside cell 0.
        assertEquals(0xFF00FF, screen[(canvas.gridTopY + 3) * width + canvas.originX + 3] & 0xFFFFFF);
    }
}
