package unnamed; public class Calculator { public static String loadText() { return ""; } }
