package unnamed;

import java.util.Hashtable;

/**
 * A parsed expression, built by FunctionTable. One class serves for every kind of node; kind
 * says which fields are used.
 */
public class EvalResult {

    static final int NUMBER = 0;     // number
    static final int VARIABLE = 1;   // name, looked up when evaluated
    static final int ADD = 2;        // left + right
    static final int SUB = 3;        // left - right
    static final int MUL = 4;        // left * right
    static final int DIV = 5;        // left / right
    static final int POW = 6;        // left ^ right
    static final int NEG = 7;        // -left
    static final int BUILTIN = 8;    // built-in function code (FunctionTable.ABS ...) of left
    static final int CALL = 9;       // user function name with args
    static final int ASSIGN = 10;    // name=left: the value is stored under name
    static final int DEFINE = 11;    // name(params)=left: registers the user function
    static final int RANGE = 12;     // RangeBounds

    // Nested calls of user functions allowed before a call is refused.
    private static final int MAX_DEPTH = 50;

    final int kind;
    double number;
    int code;
    String name;
    EvalResult left;
    EvalResult right;
    EvalResult[] args;
    String[] params;
    // Set on the node that FunctionTable.evaluate returns; its rawValue follows each evaluation.
    FunctionTable table;

    EvalResult(int kind) {
        this.kind = kind;
    }

    /**
     * Value of the expression. Names are looked up in variables (name -> Double); an assignment
     * "name=expr" stores its value there. A definition returns NaN.
     */
    public double evaluate(Hashtable variables) throws ParseException {
        double value = eval(variables, null, 0);
        if (table != null) {
            table.rawValue = (Double.isNaN(value) || Double.isInfinite(value)) ? Double.NaN : value;
        }
        return value;
    }

    // locals holds the arguments of the user function being evaluated, or is null.
    double eval(Hashtable variables, Hashtable locals, int depth) throws ParseException {
        switch (kind) {
            case NUMBER:
                return number;
            case VARIABLE: {
                Object value = null;
                if (locals != null) {
                    value = locals.get(name);
                }
                if (value == null) {
                    value = variables.get(name);
                }
                if (value == null) {
                    throw new ParseException("'" + name + "' does not exist.");
                }
                return ((Double) value).doubleValue();
            }
            case ADD:
                return left.eval(variables, locals, depth) + right.eval(variables, locals, depth);
            case SUB:
                return left.eval(variables, locals, depth) - right.eval(variables, locals, depth);
            case MUL:
                return left.eval(variables, locals, depth) * right.eval(variables, locals, depth);
            case DIV:
                return left.eval(variables, locals, depth) / right.eval(variables, locals, depth);
            case POW:
                return MathUtils.pow(left.eval(variables, locals, depth), right.eval(variables, locals, depth));
            case NEG:
                return -left.eval(variables, locals, depth);
            case BUILTIN:
                return builtin(code, left.eval(variables, locals, depth));
            case CALL:
                return call(variables, locals, depth);
            case ASSIGN: {
                double value = left.eval(variables, locals, depth);
                variables.put(name, new Double(value));
                return value;
            }
            case DEFINE:
                FunctionTable.definitions.put(name, this);
                return Double.NaN;
            default:
                throw new ParseException("'Syntax Error");
        }
    }

    // Calls the user function name: its arguments are bound to its parameters, other names in its
    // body are looked up in variables.
    private double call(Hashtable variables, Hashtable locals, int depth) throws ParseException {
        EvalResult function = (EvalResult) FunctionTable.definitions.get(name);
        if (function == null) {
            throw new ParseException("'" + name + "' does not exist.");
        }
        if (function.params.length != args.length) {
            throw new ParseException("'" + name + "' needs " + function.params.length + " argument(s)");
        }
        if (depth >= MAX_DEPTH) {
            throw new ParseException("'" + name + "' calls itself too often");
        }
        Hashtable arguments = new Hashtable();
        for (int i = 0; i < args.length; i++) {
            arguments.put(function.params[i], new Double(args[i].eval(variables, locals, depth)));
        }
        return function.left.eval(variables, arguments, depth + 1);
    }

    private static double builtin(int code, double x) {
        switch (code) {
            case FunctionTable.ABS:
                return Math.abs(x);
            case FunctionTable.SQRT:
                return Math.sqrt(x);
            case FunctionTable.SIGN:
                // NaN and 0 are returned as they are
                return x > 0 ? 1.0 : (x < 0 ? -1.0 : x);
            case FunctionTable.SIN:
                return Math.sin(x);
            case FunctionTable.COS:
                return Math.cos(x);
            case FunctionTable.TAN:
                return Math.tan(x);
            case FunctionTable.LN:
                return MathUtils.log(x);
            case FunctionTable.EXP:
                return MathUtils.pow(Math.E, x);
            case FunctionTable.FACT:
                return factorial(x);
            default:
                return Double.NaN;
        }
    }

    // n! for a whole n >= 0; NaN otherwise, Infinity past 170!.
    private static double factorial(double x) {
        if (!(x >= 0) || x != Math.floor(x)) {
            return Double.NaN;
        }
        if (x > 170) {
            return Double.POSITIVE_INFINITY;
        }
        double result = 1.0;
        for (int i = 2; i <= (int) x; i++) {
            result *= i;
        }
        return result;
    }
}
