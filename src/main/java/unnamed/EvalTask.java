package unnamed; public class EvalTask extends java.util.TimerTask { public EvalTask(GraphCanvas c) {} public void run() {} }
