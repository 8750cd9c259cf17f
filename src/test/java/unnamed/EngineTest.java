/*
 * Checks the expression engine by parsing single lines and evaluating them against one variable
 * table. JUnit makes a fresh instance per test, so assignments and definitions last only within
 * one test method.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import org.junit.Test;

/** The rules of the expression engine that every tool computes through. */
public class EngineTest {

    private final Hashtable variables = new Hashtable();

    private EvalResult parse(String line) throws ParseException {
        // The line is passed with a tab appended, while the length given excludes that tab.
        return new FunctionTable(null, line + "\t", line.length(), 0).evaluate(null);
    }

    private double value(String line) throws ParseException {
        return parse(line).evaluate(variables);
    }

    @Test
    public void precedenceSignsAndPowers() throws Exception {
        assertEquals(14, value("2+3*4"), 0);
        // -4 shows the power binds before the leading minus; 512 = 2^9 below shows powers group
        // from the right.
        assertEquals(-4, value("-2^2"), 0);
        assertEquals(512, value("2^3^2"), 0);
        assertEquals(2.0E-5, value("1.0E-5*2"), 1e-20);
    }

    @Test
    public void builtInFunctionsAndConstants() throws Exception {
        assertEquals(12, value("sqrt(16)+2^3"), 0);
        assertEquals(24, value("sin(0)+fact(4)"), 0);
        assertEquals(-1, value("cos(pi)"), 1e-12);
        assertEquals(1, value("ln(e)"), 1e-12);
    }

    @Test
    public void assignmentsAndUserFunctions() throws Exception {
        value("a=3");
        value("f(x)=x*x+a");
        // f(4) = 4*4 + a = 16 + 3 = 19, and f(3) = 9 + 3 = 12 is both returned and stored as a
        // Double under ans.
        assertEquals(19, value("f(4)"), 0);
        assertEquals(12, value("ans=f(3)"), 0);
        assertEquals(new Double(12), variables.get("ans"));
    }

    @Test
    public void plotParsesToItsBounds() throws Exception {
        RangeBounds range = (RangeBounds) parse("plot(-1,2*pi,f)");
        assertEquals(-1, range.from.evaluate(variables), 0);
        assertEquals(2 * Math.PI, range.to.evaluate(variables), 1e-12);
    }

    @Test
    public void mistakesAreReported() {
        String[] wrong = {"2+", "(1+2", "2*/3", "q+1", "sqrt(4"};
        for (int i = 0; i < wrong.length; i++) {
            try {
                value(wrong[i]);
                // fail throws an AssertionError, which this catch does not take, so input that
                // parses makes the test fail.
                fail(wrong[i]);
            } catch (ParseException e) {
                assertTrue(e.getMessage().length() > 0);
            }
        }
    }
}
