package unnamed; public class ExpressionParser2 { public String eqn3 = ""; public String eqn4 = ""; }
