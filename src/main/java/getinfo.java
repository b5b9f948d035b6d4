/**
 * Reads one field of the gateway's reply, written as &lt;name&gt;value&lt;/name&gt;.
 */
public class getinfo {

    /**
     * The text between &lt;name&gt; and &lt;/name&gt;, or null when the field is not there.
     */
    public String value(String name, String reply) {
        String open = "<" + name + ">";
        int start = reply.indexOf(open);
        if (start == -1) {
            return null;
        }
        start += open.length();
        // Only the first opening tag counts, and the closing tag is looked for after it. So
        // "<n></n>" gives "", and a closing tag before it is ignored.
        int end = reply.indexOf("</" + name + ">", start);
        if (end == -1) {
            return null;
        }
        return reply.substring(start, end);
    }
}
