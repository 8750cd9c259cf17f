package unnamed;

/**
 * Column-wise extremes of a matrix whose rows are points.
 */
public final class MatrixRange {

    private MatrixRange() {
    }

    /**
     * Smallest value of each column. NaN and infinite values are skipped; a column with no finite
     * value gives 0.
     */
    public static double[] min(double[][] m) {
        return range(m, true);
    }

    /**
     * Largest value of each column. NaN and infinite values are skipped; a column with no finite
     * value gives 0.
     */
    public static double[] max(double[][] m) {
        return range(m, false);
    }

    private static double[] range(double[][] m, boolean lowest) {
        int cols = m[0].length;
        double[] r = new double[cols];
        for (int j = 0; j < cols; j++) {
            boolean found = false;
            for (int i = 0; i < m.length; i++) {
                double v = m[i][j];
                if (Double.isNaN(v) || Double.isInfinite(v)) {
                    continue;
                }
                if (!found || (lowest ? v < r[j] : v > r[j])) {
                    r[j] = v;
                    found = true;
                }
            }
        }
        return r;
    }
}
