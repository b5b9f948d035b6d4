/**
 * Turns precomposed Vietnamese letters with a tone mark into the form the app's own strings use:
 * the base letter (a, \u00e2, \u0103, e, \u00ea, i, o, \u00f4, \u01a1, u, \u01b0, y, as capitals too) followed by the
 * combining tone mark. Every other character stays as it is.
 */
public class DecomposeUnicode {

    /**
     * Only tone marks are combining here: Â, Ă, Ê, Ô, Ơ, Ư and their small letters already sit
     * precomposed in BASES.
     */
    private static final char GRAVE = '\u0300', ACUTE = '\u0301', TILDE = '\u0303', HOOK = '\u0309', DOT = '\u0323';

    /** Base letters of U+1EA0 to U+1EF9, capital and small in turn. */
    private static final String BASES = "AaAa"
            + "\u00c2\u00e2\u00c2\u00e2\u00c2\u00e2\u00c2\u00e2\u00c2\u00e2"
            + "\u0102\u0103\u0102\u0103\u0102\u0103\u0102\u0103\u0102\u0103"
            + "EeEeEe"
            + "\u00ca\u00ea\u00ca\u00ea\u00ca\u00ea\u00ca\u00ea\u00ca\u00ea"
            + "IiIi"
            + "OoOo"
            + "\u00d4\u00f4\u00d4\u00f4\u00d4\u00f4\u00d4\u00f4\u00d4\u00f4"
            + "\u01a0\u01a1\u01a0\u01a1\u01a0\u01a1\u01a0\u01a1\u01a0\u01a1"
            + "UuUu"
            + "\u01af\u01b0\u01af\u01b0\u01af\u01b0\u01af\u01b0\u01af\u01b0"
            + "YyYyYyYy";

    /** Tone marks of U+1EA0 to U+1EF9, one for each capital and small pair. */
    private static final String MARKS = "" + DOT + HOOK
            + ACUTE + GRAVE + HOOK + TILDE + DOT
            + ACUTE + GRAVE + HOOK + TILDE + DOT
            + DOT + HOOK + TILDE
            + ACUTE + GRAVE + HOOK + TILDE + DOT
            + HOOK + DOT
            + DOT + HOOK
            + ACUTE + GRAVE + HOOK + TILDE + DOT
            + ACUTE + GRAVE + HOOK + TILDE + DOT
            + DOT + HOOK
            + ACUTE + GRAVE + HOOK + TILDE + DOT
            + GRAVE + DOT + HOOK + TILDE;

    /**
     * The result grows by one character for each letter split. A null text throws
     * NullPointerException. Toned letters outside U+1EA0 to U+1EF9, other than the four below,
     * such as U+00E0 or U+00E3, pass unchanged.
     */
    public String getUnicodeComposeString(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // BASES holds 90 letters, one per code point of the block, and MARKS 45, one per
            // capital and small pair.
            if (c >= '\u1ea0' && c <= '\u1ef9') {
                // Example: U+1EA5 is index 5, so it gives BASES[5] = â followed by MARKS[5 / 2 =
                // 2] = ACUTE.
                sb.append(BASES.charAt(c - '\u1ea0')).append(MARKS.charAt((c - '\u1ea0') / 2));
            } else if (c == '\u0128' || c == '\u0129') {
                // Ĩ, ĩ, Ũ and ũ lie outside the block, so they are split here one by one.
                sb.append(c == '\u0128' ? 'I' : 'i').append(TILDE);
            } else if (c == '\u0168' || c == '\u0169') {
                sb.append(c == '\u0168' ? 'U' : 'u').append(TILDE);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
