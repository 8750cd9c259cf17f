package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One axis of the 3D plot: the axis line from the origin corner of the bounding box, tick marks
 * with their values, and the axis name past the end of the axis.
 */
public final class AxisLabel {

    // Positions are shares of the axis lengths: the name a little past the end of the axis, the
    // tick marks and their values on the outer side of the box, along another axis
    private static final double NAME_POSITION = 1.05;
    private static final double TICK_LENGTH = 0.04;
    private static final double VALUE_POSITION = 0.06;
    private static final int MAX_TICKS = 5;

    private final String name;
    private final int color;
    private final int axis;

    private int other;
    private double[][] tickStart;
    private double[][] tickEnd;
    private double[][] tickLabel;
    private String[] tickText;

    public AxisLabel(Graphics g, SurfacePlotCanvas canvas, String name, int color, int axis) {
        this.name = name;
        this.color = color;
        this.axis = axis;
        update(g, canvas);
    }

    /**
     * Recomputes the ticks from the current bounds and tick spacing of the canvas. Tick marks are
     * kept in data units and their values in shares of the axes, so the projection in use when
     * drawing applies.
     */
    public void update(Graphics g, SurfacePlotCanvas canvas) {
        int dims = canvas.dimensions;
        double min = canvas.minBounds[axis];
        double max = canvas.maxBounds[axis];
        boolean log = canvas.scaleType(axis).equalsIgnoreCase("log");
        // Tick marks point away from the box, along the other axis through the origin corner
        other = (axis == 0) ? 1 : 0;
        double tick = TICK_LENGTH * (canvas.maxBounds[other] - canvas.minBounds[other]);

        double first;
        double step;
        int count;
        int decimals;
        if (log) {
            // One tick per decade
            first = Math.ceil(MathUtils.log(min) / MathUtils.log(10.0) - 1e-9);
            double last = Math.floor(MathUtils.log(max) / MathUtils.log(10.0) + 1e-9);
            step = 1;
            count = (int) (last - first) + 1;
            while (count > MAX_TICKS) {
                step *= 2;
                count = (int) ((last - first) / step) + 1;
            }
            decimals = 0;
        } else {
            double spacing = canvas.tickSpacing[axis];
            if (!(spacing > 0)) {
                spacing = max - min;
            }
            int power = (int) Math.floor(MathUtils.log(spacing) / MathUtils.log(10.0) + 0.5);
            decimals = power < 0 ? -power : 0;
            double lo = Math.ceil(min / spacing - 1e-9);
            double hi = Math.floor(max / spacing + 1e-9);
            // Steps of 1, 2, 5, 10 ... spacings, so that few labels share the axis
            int[] mult = {1, 2, 5};
            step = 1;
            for (int i = 1; ((hi - lo) / step) + 1 > MAX_TICKS; i++) {
                step = mult[i % 3] * MathUtils.pow(10.0, i / 3);
            }
            lo = step * Math.ceil(lo / step - 1e-9);
            count = (int) Math.floor((hi - lo) / step + 1e-9) + 1;
            first = lo * spacing;
            step = step * spacing;
        }
        if (count < 0 || count > 100) {
            count = 0;
        }

        tickStart = new double[count][];
        tickEnd = new double[count][];
        tickLabel = new double[count][];
        tickText = new String[count];
        for (int k = 0; k < count; k++) {
            double v;
            // Where the tick lies along the axis, 0 at the origin corner and 1 at the end
            double share;
            if (log) {
                double e = first + k * step;
                v = MathUtils.pow(10.0, e);
                tickText[k] = format(v, e < 0 ? (int) -e : 0);
                share = (MathUtils.log(v) - MathUtils.log(min)) / (MathUtils.log(max) - MathUtils.log(min));
            } else {
                v = first + k * step;
                tickText[k] = format(v, decimals);
                share = (v - min) / (max - min);
            }
            double[] p = new double[dims];
            double[] q = new double[dims];
            for (int j = 0; j < dims; j++) {
                p[j] = canvas.gridData[0][j];
                q[j] = p[j];
            }
            p[axis] = v;
            q[axis] = v;
            q[other] = p[other] - tick;
            if (canvas.scaleType(other).equalsIgnoreCase("log")) {
                // No room below a log bound: the tick is left out
                q[other] = p[other];
            }
            tickStart[k] = p;
            tickEnd[k] = q;
            tickLabel[k] = new double[dims];
            tickLabel[k][axis] = share;
            tickLabel[k][other] = -VALUE_POSITION;
        }
    }

    /**
     * Draws the axis and its tick marks in the axis colour, then the tick values and the name in
     * black, each on the side of its point that faces away from the box.
     */
    public void draw(SurfacePlotCanvas canvas, Graphics g) {
        canvas.drawLine3D(g, canvas.gridData[0], canvas.gridData[axis + 1], color);
        for (int k = 0; k < tickText.length; k++) {
            canvas.drawLine3D(g, tickStart[k], tickEnd[k], color);
        }
        int[][] sp = canvas.screenPoints;
        // The tick marks run towards the origin side of the other axis
        LabelAnchor valueAnchor = away(sp[0][0] - sp[other + 1][0], sp[0][1] - sp[other + 1][1]);
        for (int k = 0; k < tickText.length; k++) {
            // The values at the origin corner would overlap for x and y, so only z keeps its own
            if (axis != 2 && tickLabel[k][axis] <= 1e-9) {
                continue;
            }
            canvas.drawAnchoredLabel(valueAnchor, g, tickText[k], tickLabel[k]);
        }
        double[] pos = new double[canvas.dimensions];
        pos[axis] = NAME_POSITION;
        canvas.drawAnchoredLabel(away(sp[axis + 1][0] - sp[0][0], sp[axis + 1][1] - sp[0][1]), g, name, pos);
    }

    // Anchor that puts a label on the side of its point given by the screen direction (dx, dy)
    private static LabelAnchor away(int dx, int dy) {
        double m = Math.max(Math.abs(dx), Math.abs(dy));
        if (m == 0) {
            return new LabelAnchor(0.5, -0.5);
        }
        return new LabelAnchor(0.5 - 0.5 * dx / m, -0.5 + 0.5 * dy / m);
    }

    // Fixed-point text of v with the given number of decimals, without the noise of k * 0.1
    private static String format(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v) || Math.abs(v) >= 1e15 || decimals > 15) {
            return Double.toString(v);
        }
        double scale = MathUtils.pow(10.0, decimals);
        long n = (long) Math.floor(Math.abs(v) * scale + 0.5);
        if (n == 0) {
            return "0";
        }
        StringBuffer sb = new StringBuffer();
        if (v < 0) {
            sb.append('-');
        }
        long unit = (long) scale;
        sb.append(n / unit);
        if (decimals > 0) {
            sb.append('.');
            String frac = Long.toString(n % unit + unit);
            sb.append(frac.substring(1));
        }
        return sb.toString();
    }
}
