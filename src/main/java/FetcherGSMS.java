/*
 * Posts a form body on a background thread, reads the whole reply as UTF-8 text into midlet.str,
 * and pulls the captcha, cookies, quota and info values out of it by key. Before connecting, any
 * changed account, password or service is persisted. When the reply's captcha value is "true", the
 * cookie is stored on the midlet and a FetcherCaptcha request is started. Otherwise the remaining
 * quota and the time are shown, put into the labels and saved to preferences. Messages are in
 * English when midlet.bl(midlet.ntv, "1") holds and in Vietnamese otherwise, and every failure is
 * reported through midlet.Result.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class FetcherGSMS implements Runnable {

    private String url;
    private String info;
    private String last;
    private String datagsms;
    private TinhTeSMS midlet;
    DecomposeUnicode decomposer = new DecomposeUnicode();
    getinfo infoGetter = new getinfo();
    private String checkcaptcha;
    private String cookie;
    /**
     * Set to 0 after a 200 reply has been read and to 1 after any other status; only 0 lets the
     * reply be parsed.
     */
    private int state = 0;

    public FetcherGSMS(String url, String datagsms, TinhTeSMS midlet) {
        this.url = url;
        this.midlet = midlet;
        // The body gets ntv, ver and money appended as they stand, so "a=b" becomes
        // "a=b&ntv=<ntv>&ver=<ver>&money=<money>".
        this.datagsms = datagsms + "&ntv=" + midlet.ntv + "&ver=" + midlet.ver + "&money=" + midlet.money;
    }

    /**
     * Runtime exceptions from getcookie are only printed here, so the user sees just the messages
     * getcookie itself passes to midlet.Result.
     */
    public void run() {
        try {
            getcookie();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }

    }

    /**
     * The request runs on a new thread, so the calling thread returns at once and results arrive
     * later through the midlet.
     */
    public void start() {

        Thread t = new Thread(this);
        try {
            t.start();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * Each field is written and passed to savePrefs only when it changed, so an unchanged login
     * causes no writes. lastacc, lastpass and lastservice must be non-null, because equals is
     * called on them.
     */
    public void savelast() {
        if (!midlet.lastacc.equals(midlet.magicSMSacc)) {
            midlet.lastacc = midlet.magicSMSacc;
            midlet.ss.put("lastacc", midlet.lastacc);
            midlet.savePrefs(midlet.ss);
        }
        if (!midlet.lastpass.equals(midlet.magicSMSpass)) {
            midlet.lastpass = midlet.magicSMSpass;
            midlet.ss.put("lastpass", midlet.lastpass);
            midlet.savePrefs(midlet.ss);
        }
        if (!midlet.lastservice.equals(midlet.service)) {
            midlet.lastservice = midlet.service;
            midlet.ss.put("lastservice", midlet.lastservice);
            midlet.savePrefs(midlet.ss);
        }
    }

    private void getcookie() throws IOException {
        HttpConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        // Runs before the connection is opened, so a changed login is saved even when the request
        // then fails.
        savelast();
        System.out.print(url);
        try {
            try {
                conn = (HttpConnection) Connector.open(url);
                conn.setRequestMethod(HttpConnection.POST);
                // Set requrest properties
                conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
                conn.setRequestProperty("Accept_Language", "en-US");
                //"Content-Type" for CONNECTION POST METHOD ONLY
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Getting the output stream may flush the headers
                os = conn.openOutputStream();
                // getBytes uses the platform default encoding, while the reply is decoded as
                // UTF-8.
                os.write(datagsms.getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
                // Returning here still runs the finally block, which closes whatever was opened
                // before the failure.
                midlet.Result("Result", "Error: MagicSMS can't connect to server " + midlet.server + "\n" + ex.toString() + ":" + ex.getMessage(), 1);
                return;
            }
            // HTTTP Response
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                is = conn.openInputStream();
                // getLength gives -1 when the server sends no Content-Length, which selects the
                // byte-by-byte branch below.
                int length = (int) conn.getLength();
                if (length != -1) {
                    byte incomingData[] = new byte[length];
                    // read() may return fewer bytes than requested
                    int offset = 0;
                    // If the stream ends early, only the bytes received are decoded; with length
                    // 100 and 60 bytes arriving, the string is built from those 60.
                    while (offset < length) {
                        int n = is.read(incomingData, offset, length - offset);
                        if (n == -1) {
                            break;
                        }
                        offset += n;
                    }
                    midlet.str = new String(incomingData, 0, offset, "UTF-8");
                } else { // Length not available...
                    ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = is.read()) != -1) {
                        bStrm.write(ch);
                    }
                    midlet.str = new String(bStrm.toByteArray(), "UTF-8");
                    bStrm.close();
                }
                state = 0;
            } else {
                midlet.Result("Error:", "Error: " + conn.getResponseCode() + "\nEx:" + conn.getResponseMessage() + "\nRequest was not completed!\nPlease try other server.", 1);
                state = 1;
            }
            if (state == 0) {
                // All three values are read from the same reply text; rm is checked next, but
                // checkcaptcha and cookie are used without a null check.
                checkcaptcha = infoGetter.value("captcha", midlet.str);
                cookie = infoGetter.value("cookies", midlet.str);
                midlet.rm = infoGetter.value("quota", midlet.str);
                // A missing or empty quota ends processing with an error, so nothing is shown in
                // the labels or saved.
                if (midlet.rm == null || midlet.rm.length() < 1) {
                    if (midlet.bl(midlet.ntv, "1")) {
                        midlet.Result("Error", "Unable to retrieve remain sms, wrong format result!", 1);
                    } else {
                        midlet.Result("L\u00f4\u0303i:", "Kh\u00f4ng th\u00ea\u0309 l\u00e2\u0301y k\u00ea\u0301t qua\u0309!", 1);
                    }
                } else {
                    last = midlet.currentTime();
                    if (midlet.bl(midlet.ntv, "1")) {
                        info = "\nYou have " + midlet.rm + " sms free.";
                    } else {
                        info = "\nBa\u0323n c\u00f3 " + midlet.rm + " tin nh\u0103\u0301n mi\u00ea\u0303n ph\u00ed.";
                    }
                    // The info value is looked up again for each use instead of being kept in a
                    // variable.
                    if (infoGetter.value("info", midlet.str) != null) {
                        if (midlet.bl(midlet.ntv, "1")) {
                            info = info + "\nInformation: " + decomposer.getUnicodeComposeString(infoGetter.value("info", midlet.str));
                        } else {
                            info = decomposer.getUnicodeComposeString(info) + "\nTh\u00f4ng tin: " + decomposer.getUnicodeComposeString(infoGetter.value("info", midlet.str));
                        }
                    } else {
                        info = info + "Error: " + "Error reading from server!";
                    }
                    // Only the exact string "true" starts the captcha step; calling equals on the
                    // literal also copes with a null value.
                    if ("true".equals(checkcaptcha)) {
                        // Must be set before getcaptcha, which builds its request from
                        // midlet.cookie; this branch skips the label and preference updates.
                        midlet.cookie = cookie;
                        getcaptcha();
                    } else {
                        if (midlet.bl(midlet.ntv, "1")) {
                            midlet.Result("Result:", info, 1);
                        } else {
                            midlet.Result("K\u00ea\u0301t qua\u0309:", info, 1);
                        }
                        // last was taken when the quota was parsed, not when the labels are
                        // updated.
                        midlet.lastime = last;
                        midlet.statusLabel.setText(midlet.lastime);
                        midlet.remain.setText(midlet.rm + " sms");
                        midlet.saveQuota(midlet.rm, midlet.lastime);
                        midlet.mPreferences.put("rm", midlet.rm);
                        midlet.mPreferences.put("lastime", midlet.lastime);
                        // In this branch midlet.cookie was not changed by this call, so the value
                        // saved is whatever the midlet held before.
                        midlet.mPreferences.put("lastcookie", midlet.cookie);
                        midlet.savePrefs(midlet.mPreferences);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            if (midlet.bl(midlet.ntv, "1")) {
                midlet.Result("Result", "Unable connect to server " + midlet.server + "\nServer not repond\n" + ex.toString() + ":" + ex.getMessage(), 1);
            } else {
                midlet.Result("K\u00ea\u0301t qua\u0309", "Unable connect to server " + midlet.server + "\nServer not repond\n" + ex.toString() + ":" + ex.getMessage(), 1);
            }
        } finally {
            // Output, input and connection are each closed in their own try, so one failing close
            // does not skip the others.
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (IOException ex) {
            }
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex) {
            }
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (IOException ex) {
            }
        }
    }

    public void getcaptcha() {
        // datagsms is replaced with a captcha request built from the service and cookie, and it is
        // posted to midlet.server rather than to url.
        datagsms = "&com=captcha&service=" + midlet.service + "&cookies=" + midlet.cookie;
        FetcherCaptcha nfc = new FetcherCaptcha(midlet.server, datagsms, midlet);
        nfc.start();
    }
}
