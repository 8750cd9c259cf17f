package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Graph3D: page 3's Graph 3D cell, minX/maxX/minY/maxY/f(x,y), Done, the surface. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Graph3DTest {

    /** x*x+y*y is drawn as a surface with its grid on it; arrows turn it, * enlarges it, -6 help, -7 back to the entry. */
    @Test
    public void a_surfaceTurnsZoomsAndReturns() throws Exception {
        Emulator.start();
        Emulator.cell(1);
        graph3D("-2", "2", "-2", "2", "x*x+y*y");
        Emulator.done();
        assertTrue(Emulator.current() instanceof SurfacePlotCanvas);
        SurfacePlotCanvas surface = (SurfacePlotCanvas) Emulator.current();
        int[] drawn = Emulator.snapshot();
        int red = redPixels(drawn);
        assertTrue(red > 1000);
        assertTrue(pixels(drawn, 0xFFEEDDFF) > 1000);

        press(surface, -3);
        int[] turned = Emulator.snapshot();
        assertFalse(java.util.Arrays.equals(drawn, turned));
        press(surface, Canvas.KEY_STAR);
        assertTrue(redPixels(Emulator.snapshot()) > redPixels(turned));

        press(surface, -6);
        assertTrue(surface.helpShown);
        press(surface, -7);
        press(surface, -7);
        for (int i = 0; i < 50 && Emulator.current() == surface; i++) {
            Thread.sleep(100);
        }
        Emulator.settle();
        assertTrue(Emulator.current() instanceof GraphCanvas);
        assertEquals("-2|2|-2|2|x*x+y*y", Emulator.text());
    }

    /** A bound left empty: the input's error message and the user's lines, no surface. */
    @Test
    public void b_boundThatIsNotANumberShowsTheError() throws Exception {
        graph3D("", "2", "-2", "2", "x*x+y*y");
        Emulator.done();
        assertTrue(Emulator.current() instanceof GraphCanvas);
        assertTrue(GraphCanvas.error);
        assertTrue(redPixels(Emulator.snapshot()) > 0);
        assertEquals("|2|-2|2|x*x+y*y", Emulator.text());
    }

    /** Page 3 (Back from the page-1 Graph entry, the keypad's Menu key), cell 3, the five fields. */
    private static void graph3D(String minX, String maxX, String minY, String maxY, String f) throws Exception {
        Emulator.tap(GraphCanvas.keypadMargin + 5, GraphCanvas.bottomY + 4);
        Emulator.cell(3);
        assertEquals("||||", Emulator.text());
        String[] fields = {minX, maxX, minY, maxY, f};
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                Emulator.key(41);
            }
            Emulator.type(fields[i]);
        }
    }

    private static void press(SurfacePlotCanvas surface, int key) throws Exception {
        surface.keyPressed(key);
        surface.serviceRepaints();
        Emulator.settle();
    }

    private static int redPixels(int[] rgb) {
        return pixels(rgb, 0xFFFF0000);
    }

    private static int pixels(int[] rgb, int color) {
        int n = 0;
        for (int p = 0; p < rgb.length; p++) {
            n += rgb[p] == color ? 1 : 0;
        }
        return n;
    }
}
