package unnamed; public class ErrorReporter { public static void report() {} public static void reportAt(javax.microedition.lcdui.Graphics g, int i) {} }
