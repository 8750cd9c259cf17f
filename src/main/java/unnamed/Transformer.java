package unnamed;

/**
 * Turns the code the user typed into the number that the check program starts from.
 */
public final class Transformer {

    /**
     * Mixes the characters of code into a number below 1,000,000 and returns it as six decimal
     * digits. The same code always gives the same digits; a null code counts as empty.
     */
    public static String transform(String code) {
        int mix = 7;
        if (code != null) {
            for (int i = 0; i < code.length(); i++) {
                mix = mix * 31 + code.charAt(i);
                mix = mix ^ (mix >>> 13);
            }
        }
        // A last scramble, so that codes differing in their last character are far apart too.
        mix = mix ^ (mix >>> 16);
        mix = mix * 0x45D9F3B;
        mix = mix ^ (mix >>> 16);
        String digits = Integer.toString((mix & 0x7FFFFFFF) % 1000000);
        while (digits.length() < 6) {
            digits = "0" + digits;
        }
        return digits;
    }
}
