package unnamed;

/**
 * Reads the digit string that Transformer.transform produces.
 */
public final class Converter {

    /**
     * Returns the decimal number in text, or 0 when text is null or not a decimal int.
     */
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
