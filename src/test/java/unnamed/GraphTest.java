package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Graph: main-menu cell 1 or page 3's Graph 2D cell, minX/maxX/f(x), Done, the sampled graph. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GraphTest {

    private static final int BLUE = 0xFF0000FF;

    /** Main-menu cell 1: x*x over -2..2 is drawn with its lowest point in the middle, at x = 0. */
    @Test
    public void a_graphFromMainMenuDrawsParabola() throws Exception {
        Emulator.start();
        Emulator.cell(1);
        GraphCanvas canvas = plot("-2", "2", "x*x");
        assertTrue(Emulator.current() instanceof ResultTable);
        int lowest = 0;
        for (int i = 0; i < canvas.yValues.length; i++) {
            assertTrue(canvas.yValues[i] >= 0);
            if (canvas.yValues[i] < canvas.yValues[lowest]) {
                lowest = i;
            }
        }
        assertEquals(-2, canvas.xValues[0], 1e-9);
        assertEquals(0, canvas.xValues[lowest], 0.03);
        // The lowest row of blue curve pixels is centred on the middle column of the 176-pixel screen.
        int[] rgb = Emulator.snapshot();
        int last = -1;
        for (int p = 0; p < rgb.length; p++) {
            last = rgb[p] == BLUE ? p : last;
        }
        int first = last;
        while (first % 176 > 0 && rgb[first - 1] == BLUE) {
            first--;
        }
        assertEquals(88, (first % 176 + last % 176) / 2, 2);
    }

    /** A tap on the graph brings back the filled entry screen; a tap on the cancel strip stops a plot. */
    @Test
    public void b_cancelStripStopsThePlot() throws Exception {
        GraphCanvas canvas = (GraphCanvas) leaveGraph();
        assertEquals("-2|2|x*x", Emulator.text());
        canvas.pointerPressed(keyX(42), keyY(42));
        for (int i = 0; i < 1000 && !GraphCanvas.running; i++) {
            Thread.sleep(1);
        }
        canvas.pointerPressed(canvas.getWidth() - 1, canvas.getHeight() / 2);
        Emulator.settle();
        assertTrue(Emulator.current() instanceof GraphCanvas);
        assertTrue(canvas.pointIndex < canvas.pointCount);
        assertEquals("-2|2|x*x", Emulator.text());
        // Back on the entry screen the text can be edited again: right arrow, then Clear.
        Emulator.key(31);
        Emulator.key(10);
        assertEquals("2|2|x*x", Emulator.text());
    }

    /** Page 3, Graph 2D: bounds given high to low are swapped; sin(x) over one period. */
    @Test
    public void c_reversedBoundsAreSwapped() throws Exception {
        graphFromPage3();
        GraphCanvas canvas = plot("6.28", "0", "sin(x)");
        assertEquals(0, canvas.xValues[0], 1e-9);
        int high = 0;
        int low = 0;
        for (int i = 0; i < canvas.yValues.length; i++) {
            high = canvas.yValues[i] > canvas.yValues[high] ? i : high;
            low = canvas.yValues[i] < canvas.yValues[low] ? i : low;
        }
        assertEquals(Math.PI / 2, canvas.xValues[high], 0.05);
        assertEquals(3 * Math.PI / 2, canvas.xValues[low], 0.05);
    }

    /** Samples that are not numbers (sqrt of x < 0) are left out of the graph. */
    @Test
    public void d_samplesThatAreNotNumbersAreDropped() throws Exception {
        leaveGraph();
        graphFromPage3();
        GraphCanvas canvas = plot("-1", "4", "sqrt(x)");
        assertTrue(canvas.xValues.length < canvas.pointCount);
        assertTrue(canvas.xValues[0] >= 0 && canvas.xValues[0] < 0.05);
        for (int i = 0; i < canvas.yValues.length; i++) {
            assertFalse(Double.isNaN(canvas.yValues[i]));
        }
    }

    /** A bound left empty: the program's error is shown with the user's lines, and no graph opens. */
    @Test
    public void e_unreadableInputShowsTheError() throws Exception {
        leaveGraph();
        graphFromPage3();
        GraphCanvas canvas = enter("", "2", "x*x");
        Emulator.done();
        assertTrue(Emulator.current() == canvas);
        assertEquals("'Syntax Error", GraphCanvas.message);
        assertEquals("|2|x*x", Emulator.text());
        boolean red = false;
        int[] rgb = Emulator.snapshot();
        for (int p = 0; p < rgb.length && !red; p++) {
            red = rgb[p] == 0xFFFF0000;
        }
        assertTrue(red);
    }

    /** Types the three fields (the keypad's down arrow moves to the next) and waits for the graph. */
    private static GraphCanvas plot(String minX, String maxX, String f) throws Exception {
        GraphCanvas canvas = enter(minX, maxX, f);
        Emulator.done();
        for (int i = 0; i < 100 && !(Emulator.current() instanceof ResultTable); i++) {
            Thread.sleep(100);
        }
        assertTrue(Emulator.current() instanceof ResultTable);
        return canvas;
    }

    private static GraphCanvas enter(String minX, String maxX, String f) throws Exception {
        Emulator.type(minX);
        Emulator.key(41);
        Emulator.type(maxX);
        Emulator.key(41);
        Emulator.type(f);
        return Emulator.canvas();
    }

    /** From the entry screen, the keypad's Menu key goes to page 3, whose cell 2 is Graph 2D. */
    private static void graphFromPage3() throws Exception {
        Emulator.tap(GraphCanvas.keypadMargin + 5, GraphCanvas.bottomY + 4);
        Emulator.cell(2);
        assertEquals("||", Emulator.text());
    }

    /** A tap on the graph goes back to the entry screen. */
    private static Object leaveGraph() throws Exception {
        ((javax.microedition.lcdui.Canvas) Emulator.current()).serviceRepaints();
        java.lang.reflect.Method tap = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        tap.setAccessible(true);
        tap.invoke(Emulator.current(), 50, 50);
        for (int i = 0; i < 50 && !(Emulator.current() instanceof GraphCanvas); i++) {
            Thread.sleep(100);
        }
        Emulator.settle();
        return Emulator.current();
    }

    private static int keyX(int index) {
        return GraphCanvas.keypadMargin + index % 11 * GraphCanvas.keyWidth + GraphCanvas.keyWidth / 2;
    }

    private static int keyY(int index) {
        return GraphCanvas.keypadTop + index / 11 * GraphCanvas.keyHeight + GraphCanvas.keyHeight / 2;
    }
}
