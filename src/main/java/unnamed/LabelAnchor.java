package unnamed;

/**
 * Where a label sits relative to its point: the label is moved left by xFactor of its width and
 * down by yFactor of its height (see SurfacePlotCanvas.drawAnchoredLabel).
 */
public final class LabelAnchor {

    public final double xFactor;
    public final double yFactor;

    public LabelAnchor(double xFactor, double yFactor) {
        this.xFactor = xFactor;
        this.yFactor = yFactor;
    }
}
