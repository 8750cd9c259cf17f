package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parser for one line of text, from index start up to index end (exclusive; callers pass the
 * position of the '\t' that ends the text). The line is one of:
 * <ul>
 * <li>"name=expr": expr is evaluated and its value stored under name (name may be "a[1.0]");</li>
 * <li>"f(x)=body" or "f(x,y)=body": evaluating it registers the user function f;</li>
 * <li>"plot(a,b,f)": parses to a RangeBounds;</li>
 * <li>a bare expression.</li>
 * </ul>
 * Expressions have numbers (1.5, 1.0E-5), names, pi, e, + - * /, ^ (right associative, above
 * unary signs, so -2^2 is -4), parentheses, the built-in functions and user functions.
 */
public final class FunctionTable {

    static final int ABS = 0;
    static final int SQRT = 1;
    static final int SIGN = 2;
    static final int SIN = 3;
    static final int COS = 4;
    static final int TAN = 5;
    static final int LN = 6;
    static final int EXP = 7;
    static final int FACT = 8;

    /** Built-in functions of one argument: name -> Integer code. */
    public static final Hashtable functions = new Hashtable();

    // User functions: name -> the DEFINE node that registered it
    static final Hashtable definitions = new Hashtable();

    static {
        String[] names = {"abs", "sqrt", "sign", "sin", "cos", "tan", "ln", "exp", "fact"};
        for (int i = 0; i < names.length; i++) {
            functions.put(names[i], new Integer(i));
        }
    }

    /**
     * Last value computed by the expression that evaluate returned, or NaN when that value was
     * infinite or NaN (division by zero, overflow), or before it has been computed.
     */
    public double rawValue = Double.NaN;

    private final String text;
    private int end;
    private int pos;

    /**
     * owner is the canvas that asks (GraphCanvas or SurfacePlotCanvas); the engine does not use it.
     */
    public FunctionTable(Object owner, String text, int end, int start) {
        this.text = text;
        this.end = end;
        this.pos = start;
    }

    /**
     * Parses the line. midlet is the running MIDlet; the engine does not use it.
     */
    public EvalResult evaluate(Object midlet) throws ParseException {
        int equals = text.indexOf('=', pos);
        EvalResult result;
        if (equals < 0 || equals >= end) {
            result = parseLine();
        } else {
            result = parseLeftSide(equals);
            pos = equals + 1;
            result.left = parseSum();
            expectEnd();
        }
        result.table = this;
        return result;
    }

    // The text before '=': "f(x,y)" gives a definition, any other text starting with a name gives
    // an assignment to that text without blanks.
    private EvalResult parseLeftSide(int equals) throws ParseException {
        int lineEnd = end;
        end = equals;
        int from = pos;
        if (!isLetter(peek())) {
            throw new ParseException("'no variable or function to be assigned");
        }
        String name = parseName();
        EvalResult result;
        if (peek() == '(') {
            if (functions.get(name) != null) {
                throw new ParseException("'" + name + "' is a built-in function");
            }
            pos++;
            Vector names = new Vector();
            names.addElement(parseName());
            while (peek() == ',') {
                pos++;
                names.addElement(parseName());
            }
            expect(')');
            expectEnd();
            result = new EvalResult(EvalResult.DEFINE);
            result.params = new String[names.size()];
            names.copyInto(result.params);
        } else {
            result = new EvalResult(EvalResult.ASSIGN);
            StringBuffer target = new StringBuffer();
            for (int i = from; i < equals; i++) {
                if (text.charAt(i) != ' ') {
                    target.append(text.charAt(i));
                }
            }
            name = target.toString();
        }
        result.name = name;
        end = lineEnd;
        return result;
    }

    // "plot(a,b,f)" or a bare expression
    private EvalResult parseLine() throws ParseException {
        int mark = pos;
        if (isLetter(peek()) && parseName().equals("plot") && peek() == '(') {
            pos++;
            EvalResult from = parseSum();
            expect(',');
            EvalResult to = parseSum();
            expect(',');
            parseName();
            expect(')');
            expectEnd();
            return new RangeBounds(from, to);
        }
        pos = mark;
        EvalResult result = parseSum();
        expectEnd();
        return result;
    }

    private EvalResult parseSum() throws ParseException {
        EvalResult result = parseTerm();
        while (peek() == '+' || peek() == '-') {
            int kind = text.charAt(pos) == '+' ? EvalResult.ADD : EvalResult.SUB;
            pos++;
            result = binary(kind, result, parseTerm());
        }
        return result;
    }

    private EvalResult parseTerm() throws ParseException {
        EvalResult result = parseUnary();
        while (peek() == '*' || peek() == '/') {
            int kind = text.charAt(pos) == '*' ? EvalResult.MUL : EvalResult.DIV;
            pos++;
            result = binary(kind, result, parseUnary());
        }
        return result;
    }

    private EvalResult parseUnary() throws ParseException {
        if (peek() == '-') {
            pos++;
            EvalResult result = new EvalResult(EvalResult.NEG);
            result.left = parseUnary();
            return result;
        }
        if (peek() == '+') {
            pos++;
            return parseUnary();
        }
        return parsePower();
    }

    // The exponent may carry a sign and is itself a power, so 2^-1 and 2^3^2 = 2^9 work.
    private EvalResult parsePower() throws ParseException {
        EvalResult result = parsePrimary();
        if (peek() == '^') {
            pos++;
            result = binary(EvalResult.POW, result, parseUnary());
        }
        return result;
    }

    private EvalResult parsePrimary() throws ParseException {
        char c = peek();
        if (isDigit(c) || c == '.') {
            return parseNumber();
        }
        if (c == '(') {
            pos++;
            EvalResult result = parseSum();
            expect(')');
            return result;
        }
        if (!isLetter(c)) {
            throw new ParseException(c == '\0' ? "'Syntax Error" : "'Unexpected token");
        }
        String name = parseName();
        if (peek() == '(') {
            pos++;
            Vector list = new Vector();
            list.addElement(parseSum());
            while (peek() == ',') {
                pos++;
                list.addElement(parseSum());
            }
            expect(')');
            Integer code = (Integer) functions.get(name);
            EvalResult result;
            if (code != null) {
                if (list.size() != 1) {
                    throw new ParseException("'" + name + "' needs 1 argument");
                }
                result = new EvalResult(EvalResult.BUILTIN);
                result.code = code.intValue();
                result.left = (EvalResult) list.elementAt(0);
            } else {
                result = new EvalResult(EvalResult.CALL);
                result.args = new EvalResult[list.size()];
                list.copyInto(result.args);
            }
            result.name = name;
            return result;
        }
        if (name.equals("pi")) {
            return number(Math.PI);
        }
        if (name.equals("e")) {
            return number(Math.E);
        }
        EvalResult result = new EvalResult(EvalResult.VARIABLE);
        result.name = name;
        return result;
    }

    // Digits with an optional '.', then an optional exponent "E-5" or "e5", as Double.toString
    // writes them.
    private EvalResult parseNumber() throws ParseException {
        int from = pos;
        while (pos < end && (isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (pos < end && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
            int p = pos + 1;
            if (p < end && (text.charAt(p) == '+' || text.charAt(p) == '-')) {
                p++;
            }
            if (p < end && isDigit(text.charAt(p))) {
                pos = p;
                while (pos < end && isDigit(text.charAt(pos))) {
                    pos++;
                }
            }
        }
        try {
            return number(Double.parseDouble(text.substring(from, pos)));
        } catch (NumberFormatException e) {
            throw new ParseException("'Syntax Error");
        }
    }

    // A name: a lowercase letter, then lowercase letters, digits or '_'
    private String parseName() throws ParseException {
        if (!isLetter(peek())) {
            throw new ParseException("'Syntax Error");
        }
        int from = pos;
        while (pos < end && (isLetter(text.charAt(pos)) || isDigit(text.charAt(pos))
                || text.charAt(pos) == '_')) {
            pos++;
        }
        return text.substring(from, pos);
    }

    // Next character after blanks, or '\0' at the end of the text
    private char peek() {
        while (pos < end && text.charAt(pos) == ' ') {
            pos++;
        }
        return pos < end ? text.charAt(pos) : '\0';
    }

    private void expect(char c) throws ParseException {
        if (peek() != c) {
            throw new ParseException(c == ')' ? "')' expected" : "'Syntax Error");
        }
        pos++;
    }

    private void expectEnd() throws ParseException {
        if (peek() != '\0') {
            throw new ParseException("'Unexpected token");
        }
    }

    private static EvalResult binary(int kind, EvalResult left, EvalResult right) {
        EvalResult result = new EvalResult(kind);
        result.left = left;
        result.right = right;
        return result;
    }

    private static EvalResult number(double value) {
        EvalResult result = new EvalResult(EvalResult.NUMBER);
        result.number = value;
        return result;
    }

    private static boolean isLetter(char c) {
        return c >= 'a' && c <= 'z';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
