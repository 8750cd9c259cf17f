package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.DoubleUnaryOperator;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Page 1's solvers: Integral (cell 2), Function (cell 3, root), Equation (cell 4, polynomial) and
 * LinearSystem (cell 5). Each test starts on page 1 and ends on the tool's result screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolverTest {

    private static final int BLUE = 0xFF0000FF;
    private static final int RED = 0xFFFF0000;
    private static final int BLACK = 0xFF000000;

    /** Integral of x*x over 0..1 by the 15-panel rule (exact for polynomials), read alone on its row; the fields come back. */
    @Test
    public void a_integralShowsValue() throws Exception {
        Emulator.start();
        form(2, "0", "1", "x*x");
        assertEquals(1.0 / 3, value("I="), 1e-12);
        assertEquals(0, ink(DisplayState.topY, BLACK));
        assertEquals("0|1|x*x", Emulator.text());
    }

    /** f with sin or cos is integrated by the 12-panel 3/8 rule, whose error for sin over 0..pi is 1.2e-4. */
    @Test
    public void b_integralOfSineUsesThreeEighthsRule() throws Exception {
        home();
        form(2, "0", "3.14159", "sin(x)");
        assertEquals(threeEighths(3.14159, Math::sin), value("I="), 1e-12);
    }

    /** A limit that is not a number: the localized message in red on the Result screen, nothing runs. */
    @Test
    public void c_integralLimitNotANumber() throws Exception {
        home();
        form(2, "0a", "1", "x");
        assertFalse(GraphCanvas.running);
        assertTrue(ink(DisplayState.topY, RED) > 20);
    }

    /** Root of x*x-2 between 0 and 3 by bisection. */
    @Test
    public void d_rootShowsValue() throws Exception {
        home();
        form(3, "0", "3", "x*x-2");
        assertEquals(Math.sqrt(2), value("x="), 1e-12);
    }

    /** No sign change between 3 and 4: the no-root text in place of x=. */
    @Test
    public void e_noRootShowsText() throws Exception {
        home();
        form(3, "3", "4", "x*x-2");
        assertTrue(Emulator.canvas().xEmpty);
        assertTrue(shows(DisplayState.noRootTexts[0], 2, DisplayState.topY, BLUE));
    }

    /** The typed degree stands after its label; degree 3 is refused before activation; at degree 2, x*x-3x+2 has roots 1 and 2. */
    @Test
    public void f_polynomialRoots() throws Exception {
        home();
        Emulator.cell(4);
        Emulator.type("3");
        assertTyped(Emulator.canvas().text, "3");
        Emulator.done();
        assertFalse(GraphCanvas.hasPlot);
        assertEquals("3", Emulator.text());
        homeFromPrompt();
        polynomial("1", "-3", "2");
        assertRows("x1=1.0", "x2=2.0");
    }

    /** Roots symmetric about 0 (x*x-4): the program's sign(0) no longer gives a root at 0. */
    @Test
    public void g_polynomialSymmetricRoots() throws Exception {
        home();
        polynomial("1", "0", "-4");
        assertRows("x1=-2.0", "x2=2.0");
    }

    /** 2x*x-3x: the zero root is split off and the remaining linear factor gives 1.5. */
    @Test
    public void h_polynomialZeroRoot() throws Exception {
        home();
        polynomial("2", "-3", "0");
        assertRows("x1=1.5", "x2=0");
    }

    /** The typed size stands after its label; size 3 is refused before activation; 2x1+x2=5, x1-x2=1 gives x1=2, x2=1 in place of the equations. */
    @Test
    public void i_linearSystemSolves() throws Exception {
        home();
        Emulator.cell(5);
        Emulator.type("3");
        assertTyped(DisplayState.systemLabels[GraphCanvas.languageIndex], "3");
        Emulator.done();
        assertFalse(GraphCanvas.editMode);
        homeFromPrompt();
        system("2", "1", "5", "1", "-1", "1");
        assertEquals("2x1  +1x2=5|1x1  +-1x2=1", Emulator.text());
        assertRows("x1=2.0", "x2=1.0");
    }

    /** x1+x2=2, 2x1+2x2=4: the solver finds a zero pivot. */
    @Test
    public void j_singularSystem() throws Exception {
        home();
        system("1", "1", "2", "2", "2", "4");
        assertEquals("no unique solution", line());
    }

    /** A coefficient that is not a number stops the program with its error, in red, and the equations come back. */
    @Test
    public void k_linearSystemError() throws Exception {
        home();
        system("a", "1", "2", "2", "2", "4");
        assertEquals("a is not defined", line());
        assertTrue(shows("a is not defined", 1, DisplayState.topY, RED));
        assertEquals("ax1  +1x2=2|2x1  +2x2=4", Emulator.text());
    }

    /** x^0.5 is not a number where the 15-panel rule samples left of 0: the run stops there and the 3/8 rule is run. */
    @Test
    public void l_integralRetriesNotANumber() throws Exception {
        home();
        form(2, "0", "1", "x^0.5");
        assertEquals(threeEighths(1, Math::sqrt), value("I="), 1e-12);
        assertEquals("0|1|x^0.5", Emulator.text());
    }

    /** Polynomial fields: down on the last field's start, then again after typing there: the cursor stays at the end. */
    @Test
    public void m_downOnTheLastFieldKeepsTheCursor() throws Exception {
        home();
        Emulator.cell(4);
        Emulator.type("2");
        Emulator.done();
        Emulator.type("1");
        Emulator.key(41);
        Emulator.type("0");
        Emulator.key(41);
        Emulator.key(41);
        Emulator.type("-");
        Emulator.key(41);
        Emulator.type("4");
        assertEquals("1|0|-4", Emulator.text());
    }

    /** The 12-panel 3/8 rule over 0..x1: weights 1,3,3,2,...,2,3,3,1, scaled by x1/32. */
    private static double threeEighths(double x1, DoubleUnaryOperator f) {
        int[] weights = {1, 3, 3, 2, 3, 3, 2, 3, 3, 2, 3, 3, 1};
        double r = 0;
        for (int i = 0; i <= 12; i++) {
            r += weights[i] * f.applyAsDouble(i * x1 / 12);
        }
        return x1 / 32 * r;
    }

    /** Back at the bottom left leads to the last menu page (page 3 at start); Back cells lead on to page 1. */
    private static void home() throws Exception {
        Emulator.tap(2, Emulator.canvas().getHeight() - 2);
        menuToPageOne();
    }

    /** From a prompt, the keypad's Menu key. */
    private static void homeFromPrompt() throws Exception {
        Emulator.tap(GraphCanvas.keypadMargin + 5, GraphCanvas.bottomY + 4);
        menuToPageOne();
    }

    private static void menuToPageOne() throws Exception {
        GraphCanvas c = Emulator.canvas();
        if (c.thirdMenuPageShown) {
            Emulator.cell(5);
        }
        if (c.secondMenuPageShown) {
            Emulator.cell(4);
        }
        assertTrue(c.firstMenuPageShown);
    }

    private static void form(int cell, String x1, String x2, String f) throws Exception {
        Emulator.cell(cell);
        fields(x1, x2, f);
    }

    private static void polynomial(String a0, String a1, String a2) throws Exception {
        Emulator.cell(4);
        Emulator.type("2");
        Emulator.done();
        assertEquals("||", Emulator.text());
        fields(a0, a1, a2);
    }

    /** Types one field per line (the keypad's down arrow moves on) and waits for the program. */
    private static void fields(String a, String b, String c) throws Exception {
        Emulator.type(a);
        Emulator.key(41);
        Emulator.type(b);
        Emulator.key(41);
        Emulator.type(c);
        Emulator.done();
        finish();
    }

    private static void system(String a11, String a12, String b1, String a21, String a22, String b2) throws Exception {
        Emulator.cell(5);
        Emulator.type("2");
        Emulator.done();
        assertEquals("x1  +x2=|x1  +x2=", Emulator.text());
        equations(a11, a12, b1, a21, a22, b2);
    }

    /** The right arrow moves to the field after '+' and then after '='; down to the next equation. */
    private static void equations(String a11, String a12, String b1, String a21, String a22, String b2) throws Exception {
        Emulator.type(a11);
        Emulator.key(31);
        Emulator.key(31);
        Emulator.type(a12);
        Emulator.key(31);
        Emulator.type(b1);
        Emulator.key(41);
        Emulator.type(a21);
        Emulator.key(31);
        Emulator.key(31);
        Emulator.type(a22);
        Emulator.key(31);
        Emulator.type(b2);
        Emulator.done();
        finish();
    }

    private static void finish() throws Exception {
        for (int i = 0; i < 50 && GraphCanvas.running; i++) {
            Thread.sleep(100);
        }
        Emulator.settle();
    }

    /** The result line that refreshInputLine drew. */
    private static String line() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; GraphCanvas.lineChars[i] != '\n'; i++) {
            b.append(GraphCanvas.lineChars[i]);
        }
        return b.toString();
    }

    private static double value(String prefix) {
        String text = line();
        assertTrue(text, text.startsWith(prefix));
        return Double.parseDouble(text.substring(prefix.length()));
    }

    /** The result rows under the heading, one a line, in blue, with no black text left on them. */
    private static void assertRows(String first, String second) {
        int height = GraphCanvas.font.getHeight();
        assertTrue(first, shows(first, 0, DisplayState.topY, BLUE));
        assertTrue(second, shows(second, 0, DisplayState.topY + height, BLUE));
        assertEquals(0, ink(DisplayState.topY, BLACK) + ink(DisplayState.topY + height, BLACK));
    }

    /** A prompt's label stays in black on the top row, the typed digit right after it. */
    private static void assertTyped(String label, String digit) {
        assertTrue(label, shows(label, 0, 0, BLACK));
        assertTrue(digit, shows(digit, GraphCanvas.font.stringWidth(label), 0, BLACK));
    }

    /** Whether every pixel of text, drawn in the canvas font at (x, y), has that colour on the screen. */
    private static boolean shows(String text, int x, int y, int argb) {
        Font font = GraphCanvas.font;
        Image image = Image.createImage(font.stringWidth(text), font.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] glyphs = new int[image.getWidth() * image.getHeight()];
        image.getRGB(glyphs, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int[] screen = Emulator.snapshot();
        int width = Emulator.canvas().getWidth();
        for (int i = 0; i < glyphs.length; i++) {
            if ((glyphs[i] & 0xFFFFFF) == 0xFFFFFF
                    && screen[(y + i / image.getWidth()) * width + x + i % image.getWidth()] != argb) {
                return false;
            }
        }
        return true;
    }

    /** Pixels of that colour in the font-high band at y. */
    private static int ink(int y, int argb) {
        int[] screen = Emulator.snapshot();
        int width = Emulator.canvas().getWidth();
        int n = 0;
        for (int p = y * width; p < (y + GraphCanvas.font.getHeight()) * width; p++) {
            n += screen[p] == argb ? 1 : 0;
        }
        return n;
    }
}
