package unnamed;

/**
 * Helpers for filling a polygon with triangles: MIDP 2.0 Graphics can only fill triangles.
 */
public final class PolygonUtils {

    private PolygonUtils() {
    }

    /**
     * Index of a convex vertex: the leftmost one (smallest x, the first one on a tie). The leftmost
     * vertex of a simple polygon is always convex.
     */
    public static int findConvexVertex(int[] x) {
        int idx = 0;
        for (int i = 1; i < x.length; i++) {
            if (x[i] < x[idx]) {
                idx = i;
            }
        }
        return idx;
    }

    /**
     * True if (px, py) is strictly inside the triangle a b c; a point on an edge or a corner is not
     * inside, and a flat triangle contains no point.
     */
    public static boolean isInsideTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
        long d1 = cross(ax, ay, bx, by, px, py);
        long d2 = cross(bx, by, cx, cy, px, py);
        long d3 = cross(cx, cy, ax, ay, px, py);
        return (d1 > 0 && d2 > 0 && d3 > 0) || (d1 < 0 && d2 < 0 && d3 < 0);
    }

    // z of (b - a) x (p - a)
    private static long cross(int ax, int ay, int bx, int by, int px, int py) {
        return (long) (bx - ax) * (long) (py - ay) - (long) (by - ay) * (long) (px - ax);
    }

    /**
     * The polygon without vertex idx, as {x, y}.
     */
    public static int[][] removeVertex(int[] x, int[] y, int idx) {
        int n = x.length - 1;
        int[][] r = new int[2][n];
        for (int i = 0, k = 0; i < x.length; i++) {
            if (i != idx) {
                r[0][k] = x[i];
                r[1][k] = y[i];
                k++;
            }
        }
        return r;
    }

    /**
     * Cuts the polygon along the diagonal from vertex i to vertex j. Returns two polygons
     * {{x1, y1}, {x2, y2}}: the first runs from i forward to j, the second from j forward to i, so
     * both hold i and j. If i and j are not neighbours, each has fewer vertices than the input.
     */
    public static int[][][] split(int[] x, int[] y, int i, int j) {
        int[][][] r = new int[2][][];
        r[0] = chain(x, y, i, j);
        r[1] = chain(x, y, j, i);
        return r;
    }

    // Vertices from 'from' forward to 'to', both included, wrapping at the end
    private static int[][] chain(int[] x, int[] y, int from, int to) {
        int n = x.length;
        int count = ((to - from + n) % n) + 1;
        int[][] r = new int[2][count];
        for (int k = 0; k < count; k++) {
            int src = (from + k) % n;
            r[0][k] = x[src];
            r[1][k] = y[src];
        }
        return r;
    }
}
