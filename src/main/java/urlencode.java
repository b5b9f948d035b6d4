/*
 * Percent-encodes a String for form data. It takes the text's UTF-8 bytes, or the platform
 * charset's bytes if UTF-8 is missing, and maps each byte to itself, to '+' or to a %XX pair. For
 * example, 'é' has the UTF-8 bytes C3 A9 and so becomes %C3%A9.
 */
import java.io.UnsupportedEncodingException;

/**
 * application/x-www-form-urlencoded form of a text's UTF-8 bytes: letters, digits and - _ . *
 * stay, a space becomes '+', every other byte becomes %XX.
 */
public class urlencode {

    private static final String HEX = "0123456789ABCDEF";

    public String encode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns Java's negative bytes into 0..255. That keeps b >> 4 and b &
            // 0x0F within 0..15, the indexes HEX has.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0F));
            }
        }
        return sb.toString();
    }
}
