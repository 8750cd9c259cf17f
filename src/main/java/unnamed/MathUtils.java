package unnamed;

/**
 * Natural logarithm and power for doubles. CLDC 1.1 has no Math.log nor Math.pow, so both are
 * computed here from series after reducing the argument with the bits of the double.
 */
public final class MathUtils {

    private static final double LN2 = 0.6931471805599453;
    // ln 2 split so that k * LN2_HI is exact for |k| < 2^11
    private static final double LN2_HI = 0.693147180369123816490;
    private static final double LN2_LO = 1.90821492927058770002e-10;
    private static final double SQRT2 = 1.4142135623730951;
    private static final double TWO54 = 18014398509481984.0;

    private MathUtils() {
    }

    /**
     * Natural logarithm. NaN for negative or NaN arguments, -Infinity for 0.
     */
    public static double log(double x) {
        if (Double.isNaN(x) || x < 0) {
            return Double.NaN;
        }
        if (x == 0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (Double.isInfinite(x)) {
            return x;
        }
        int k = 0;
        // Subnormal numbers are scaled up first so that the exponent bits are meaningful
        if (x < 2.2250738585072014E-308) {
            x *= TWO54;
            k = -54;
        }
        long bits = Double.doubleToLongBits(x);
        k += (int) ((bits >> 52) & 0x7ff) - 1023;
        // m in [1, 2)
        double m = Double.longBitsToDouble((bits & 0x000fffffffffffffL) | 0x3ff0000000000000L);
        if (m > SQRT2) {
            m = m / 2;
            k++;
        }
        // m in (sqrt(2)/2, sqrt(2)]: log(m) = 2 atanh(s) with |s| < 0.1716
        double s = (m - 1) / (m + 1);
        double s2 = s * s;
        double term = s;
        double sum = 0;
        for (int n = 1; n < 40; n += 2) {
            double add = term / n;
            sum += add;
            if (Math.abs(add) <= Math.abs(sum) * 1e-18) {
                break;
            }
            term *= s2;
        }
        return k * LN2_HI + (2 * sum + k * LN2_LO);
    }

    /**
     * x raised to the power y, following the usual rules: NaN for a negative x with a non-integral
     * y, exact results for small integral powers of exact values.
     */
    public static double pow(double x, double y) {
        if (y == 0) {
            return 1.0;
        }
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return Double.NaN;
        }
        if (x == 1) {
            return 1.0;
        }
        boolean integral = !Double.isInfinite(y) && Math.floor(y) == y;
        if (Double.isInfinite(y)) {
            double ax = Math.abs(x);
            if (ax == 1) {
                return Double.NaN;
            }
            if ((ax > 1) == (y > 0)) {
                return Double.POSITIVE_INFINITY;
            }
            return 0.0;
        }
        if (x < 0 || (x == 0 && 1 / x < 0) || (Double.isInfinite(x) && x < 0)) {
            if (!integral) {
                return Double.NaN;
            }
            // Odd powers keep the sign of x
            boolean odd = Math.abs(y) < 9007199254740992.0 && Math.floor(y / 2) * 2 != y;
            double r = pow(-x, y);
            return odd ? -r : r;
        }
        if (x == 0) {
            return y > 0 ? 0.0 : Double.POSITIVE_INFINITY;
        }
        if (Double.isInfinite(x)) {
            return y > 0 ? Double.POSITIVE_INFINITY : 0.0;
        }
        if (integral && Math.abs(y) <= 64) {
            // Repeated squaring: exact for 10^0 .. 10^22, and 1/10^k is rounded once
            double base = x;
            long n = (long) Math.abs(y);
            double r = 1.0;
            while (n > 0) {
                if ((n & 1) != 0) {
                    r *= base;
                }
                n >>= 1;
                if (n > 0) {
                    base *= base;
                }
            }
            if (y < 0) {
                if (Double.isInfinite(r)) {
                    return exp(y * log(x));
                }
                return 1.0 / r;
            }
            return r;
        }
        return exp(y * log(x));
    }

    // e^t, by t = k ln2 + r with |r| <= ln2 / 2 and a Taylor series for e^r
    private static double exp(double t) {
        if (Double.isNaN(t)) {
            return t;
        }
        if (t > 709.782712893384) {
            return Double.POSITIVE_INFINITY;
        }
        if (t < -745.1332191019412) {
            return 0.0;
        }
        int k = (int) Math.floor(t / LN2 + 0.5);
        double r = (t - k * LN2_HI) - k * LN2_LO;
        double term = 1.0;
        double sum = 1.0;
        for (int n = 1; n < 30; n++) {
            term = term * r / n;
            sum += term;
            if (Math.abs(term) <= sum * 1e-18) {
                break;
            }
        }
        // Multiplies by 2^k in two steps so that neither factor overflows or underflows
        int k1 = k / 2;
        int k2 = k - k1;
        return sum * twoTo(k1) * twoTo(k2);
    }

    // 2^k for -1022 <= k <= 1023
    private static double twoTo(int k) {
        return Double.longBitsToDouble(((long) (k + 1023)) << 52);
    }
}
