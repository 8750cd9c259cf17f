package unnamed;

/**
 * The help text of the Menu list: '\t' and one short line per list row, rows separated by '\r',
 * no '\r' after the last row.
 */
public class Calculator {

    public static String loadText() {
        return "\tPick a tool in the menu\r"
                + "Type with the keypad\r"
                + "Done runs, Back returns\r"
                + "Calculator: 2*sin(pi/4)\r"
                + "Graph: x1, x2 and f(x)\r"
                + "Integral: x1, x2, f(x)\r"
                + "Roots: root of f in x1..x2\r"
                + "Polynomial: n, then a0..an\r"
                + "Lin. system: n, then rows\r"
                + "Program: one step a line\r"
                + "x:= prints the value of x\r"
                + "if(a>b){..}else{..}\r"
                + "repeat .. until i>9\r"
                + "lbl: .. goto lbl\r"
                + "\" starts a comment";
    }
}
