package unnamed;

/**
 * Unit conversions for the conversion list. Row i of the list converts a value in unit
 * lowerBound(i) into unit upperBound(i).
 */
public final class StringLoader {

    // One entry per list row, in list order: the unit typed and the unit of the result.
    private static final String[] FROM_UNITS = {"km", "mi", "m", "ft", "kg", "lb", "\u00b0C", "\u00b0F"};
    private static final String[] TO_UNITS = {"mi", "km", "ft", "m", "lb", "kg", "\u00b0F", "\u00b0C"};

    // result = (value + SHIFT[row]) * MULTIPLIER[row] / DIVISOR[row] + OFFSET[row]
    // 1 mi = 1.609344 km, 1 ft = 0.3048 m, 1 lb = 0.45359237 kg, F = C * 9 / 5 + 32.
    private static final double[] SHIFT = {0, 0, 0, 0, 0, 0, 0, -32};
    private static final double[] MULTIPLIER = {1, 1.609344, 1, 0.3048, 1, 0.45359237, 9, 5};
    private static final double[] DIVISOR = {1.609344, 1, 0.3048, 1, 0.45359237, 1, 5, 9};
    private static final double[] OFFSET = {0, 0, 0, 0, 0, 0, 32, 0};

    /**
     * Converts value from unit lowerBound(row) to unit upperBound(row).
     */
    public static double convert(double value, int row) {
        return (value + SHIFT[row]) * MULTIPLIER[row] / DIVISOR[row] + OFFSET[row];
    }

    /**
     * The unit the value is typed in.
     */
    public static String lowerBound(int row) {
        return FROM_UNITS[row];
    }

    /**
     * The unit of the converted value.
     */
    public static String upperBound(int row) {
        return TO_UNITS[row];
    }
}
