package unnamed;

import java.util.Hashtable;

/**
 * What "plot(a,b,f)" parses to: the two bounds of the plot range. The plot code evaluates
 * from and to itself; the name of the plotted function is only checked to be a name.
 */
public final class RangeBounds extends EvalResult {

    public final EvalResult from;
    public final EvalResult to;

    RangeBounds(EvalResult from, EvalResult to) {
        super(RANGE);
        this.from = from;
        this.to = to;
    }

    // A range has no single value. Both bounds are evaluated so that a bad bound is reported
    // here, then NaN is returned.
    double eval(Hashtable variables, Hashtable locals, int depth) throws ParseException {
        from.eval(variables, locals, depth);
        to.eval(variables, locals, depth);
        return Double.NaN;
    }
}
