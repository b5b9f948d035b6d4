import java.util.Vector;

/**
 * Cuts a text at each separator. The piece after the last separator is kept even when it is
 * empty, so "a/b/" gives {"a", "b", ""} and "" gives {""}.
 */
public class StringSpliter {

    /**
     * Never returns an empty array. Two separators in a row give an empty piece, so "a//b" gives
     * {"a", "", "b"}.
     */
    public String[] split(char separator, String text) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
