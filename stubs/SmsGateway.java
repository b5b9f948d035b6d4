/*
 * Stand-in for the SMS gateway web server that the app posts to. The real server sends the SMS on
 * through the phone operators and can't be had here; this one keeps the accounts in memory and
 * "sends" an SMS by printing it and keeping it in the list sent. The protocol is the one that
 * FetcherGSMS, FetcherCaptcha and getinfo speak.
 * Start: java stubs/SmsGateway.java 8080 (listens on 127.0.0.1, any path).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class SmsGateway {

    static final int FREE_QUOTA = 10;
    static final String CAPTCHA_SERVICE = "7";
    /** Segments a..g of each digit, for the captcha picture. */
    static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** One line for each SMS sent: service, username, phone and the decoded content. */
    public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Integer> quotas = new HashMap<String, Integer>();
    final Map<String, String> captchaCodes = new HashMap<String, String>();
    private final Set<String> passedSessions = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private final PrintStream out;
    private final HttpServer server;

    public SmsGateway(int port) throws IOException {
        out = new PrintStream(System.out, true, "UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(Integer.parseInt(args[0]));
        gateway.out.println("SMS gateway stand-in on http://127.0.0.1:" + gateway.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        byte[] reply;
        String type = "text/plain; charset=UTF-8";
        synchronized (this) {
            if ("captcha".equals(form.get("com"))) {
                reply = captchaPicture(captchaCodes.get(form.get("cookies")));
                type = "image/png";
            } else {
                reply = answer(form).getBytes("UTF-8");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, reply.length);
        OutputStream body = exchange.getResponseBody();
        body.write(reply);
        body.close();
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private String answer(Map<String, String> form) {
        boolean english = "1".equals(form.get("ntv"));
        String service = form.get("service");
        String user = form.get("username");
        String account = service + "/" + user;
        String password = form.get("password");
        if (!passwords.containsKey(account)) {
            passwords.put(account, password);
            quotas.put(account, FREE_QUOTA);
        } else if (!passwords.get(account).equals(password)) {
            return field("info", english ? "Wrong password for " + user + "."
                    : "Sai m\u1eadt kh\u1ea9u c\u1ee7a " + user + ".");
        }
        int quota = quotas.get(account);
        String com = form.get("com");
        if ("check".equals(com)) {
            return field("quota", "" + quota) + field("info", english
                    ? "Account " + user + " has " + quota + " free SMS left."
                    : "T\u00e0i kho\u1ea3n " + user + " c\u00f2n " + quota + " tin nh\u1eafn mi\u1ec5n ph\u00ed.");
        }
        if (!"send".equals(com)) {
            return field("info", english ? "Unknown command." : "L\u1ec7nh kh\u00f4ng h\u1ee3p l\u1ec7.");
        }
        String cookies = form.get("cookies");
        if (CAPTCHA_SERVICE.equals(service) && !passedSessions.contains(cookies)) {
            String code = captchaCodes.remove(cookies);
            if (code == null || !code.equals(form.get("captcha"))) {
                String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                captchaCodes.put(session, String.format("%04d", random.nextInt(10000)));
                String info = form.containsKey("captcha")
                        ? (english ? "Wrong captcha, type the new one." : "Sai m\u00e3 captcha, h\u00e3y nh\u1eadp m\u00e3 m\u1edbi.")
                        : (english ? "Type the captcha to send." : "H\u00e3y nh\u1eadp m\u00e3 captcha \u0111\u1ec3 g\u1eedi.");
                return field("quota", "" + quota) + field("info", info) + field("captcha", "true") + field("cookies", session);
            }
            passedSessions.add(cookies);
        }
        boolean paid = "1".equals(form.get("money"));
        String phone = form.get("phone");
        if (!paid && quota <= 0) {
            return field("quota", "" + quota) + field("info", english
                    ? "No free SMS left, not sent to " + phone + "."
                    : "H\u1ebft tin nh\u1eafn mi\u1ec5n ph\u00ed, ch\u01b0a g\u1eedi \u0111\u1ebfn " + phone + ".");
        }
        if (!paid) {
            quotas.put(account, --quota);
        }
        String line = "SMS service=" + service + " username=" + user + " phone=" + phone + " content=" + form.get("content");
        sent.add(line);
        out.println(line);
        return field("quota", "" + quota) + field("info", english ? "Sent to " + phone + "."
                : "\u0110\u00e3 g\u1eedi \u0111\u1ebfn " + phone + ".");
    }

    private static String field(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    /** The code drawn as seven-segment digits, as PNG; an empty picture for an unknown session. */
    private static byte[] captchaPicture(String code) throws IOException {
        if (code == null) {
            code = "";
        }
        BufferedImage image = new BufferedImage(10 + 24 * code.length(), 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            int s = SEGMENTS[code.charAt(i) - '0'];
            int x = 8 + 24 * i;
            if ((s & 0x01) != 0) g.fillRect(x, 5, 14, 3);
            if ((s & 0x02) != 0) g.fillRect(x + 12, 5, 3, 15);
            if ((s & 0x04) != 0) g.fillRect(x + 12, 19, 3, 15);
            if ((s & 0x08) != 0) g.fillRect(x, 32, 14, 3);
            if ((s & 0x10) != 0) g.fillRect(x, 19, 3, 15);
            if ((s & 0x20) != 0) g.fillRect(x, 5, 3, 15);
            if ((s & 0x40) != 0) g.fillRect(x, 18, 14, 3);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
