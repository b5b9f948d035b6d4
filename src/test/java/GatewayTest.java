/*
 * Drives TinhTeSMS through Phone against a local SmsGateway and checks three things: what the
 * gateway received, what the screens show and what a restart reads back. Before each test, a new
 * gateway is made and a fresh app is pointed at it; after each test, the gateway is stopped. Sends
 * are checked through the gateway's sent list and quotas through the remain label. Saving is
 * checked on an app rebuilt by Phone.restart from the stored record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Send, check and captcha over the network, against the gateway stand-in. */
public class GatewayTest {

    /**
     * Title of the app's failure form, held as base letters plus combining marks, since Phone.next
     * compares titles with equals.
     */
    static final String ERROR = "L\u00f4\u0303i:";
    SmsGateway gateway;
    TinhTeSMS midlet;

    @Before
    public void start() throws Exception {
        // The server URL is built from port(), so the test never depends on a fixed port.
        gateway = new SmsGateway(0);
        midlet = Phone.fresh();
        // Saves the gateway as Server 1 and selects it, so every later request in the test goes
        // there.
        Phone.useServer(midlet, "http://127.0.0.1:" + gateway.port() + "/");
    }

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void sendFreeSmsSavesQuotaTimeTextAndNumber() throws Exception {
        Form sms = Phone.account(midlet, "LoveForHT", "lan&co", "pw");
        String text = "Xin ch\u00e0o & h\u1eb9n g\u1eb7p b\u1ea1n: 1+1=2";
        midlet.input.setString("+84901234567");
        midlet.acode.setString(text);
        // a reply that comes while the number is saved still ends on the result, not on "Requesting"
        Thread app = new Thread(() -> midlet.commandAction(midlet.sendCmd, sms));
        // While this thread holds the monitor of midlet.mPreferences, the app thread cannot enter
        // code synchronized on that object. The loop polls up to 40 times at 25 ms, about one
        // second, for the RESULT title before letting go.
        synchronized (midlet.mPreferences) {
            app.start();
            for (int i = 0; i < 40 && !Phone.RESULT.equals(Display.getDisplay(midlet).getCurrent().getTitle()); i++) {
                Thread.sleep(25);
            }
        }
        // Joining first makes sure the command has run to its end, including anything it stores,
        // before the asserts read state.
        app.join();
        // the emulator shows a screen a moment after setCurrent
        Thread.sleep(200);
        Form result = (Form) Phone.screen(midlet, Form.class, Phone.RESULT);
        // The logged request must carry the '&', '+', ':' and accented letters of the username,
        // number and text exactly as typed.
        assertEquals("SMS service=4 username=lan&co phone=+84901234567 content=" + text, gateway.sent.get(0));
        // the stand-in's precomposed info comes back decomposed
        assertTrue(Phone.text(result), Phone.text(result).endsWith("\u0110\u00e3 g\u01b0\u0309i \u0111\u00ea\u0301n +84901234567."));
        // One free SMS takes the quota from 10, the value a new account's check returns, to 9.
        assertEquals("9 sms", midlet.remain.getText());
        assertEquals(midlet.currentTime(), midlet.statusLabel.getText());

        // A new app on the same stores must reopen on the last account's form with its quota, last
        // text and last number.
        TinhTeSMS again = Phone.restart();
        Form last = (Form) Phone.screen(again, Form.class, "LoveForHT: lan&co");
        assertEquals("9 sms", again.remain.getText());
        assertEquals(text, again.lsms);
        assertEquals("+84901234567", again.p1);
        // Going back to the list and selecting the account again must still show the saved quota
        // and time, not only the values left on the form.
        again.commandAction(again.backCmd, last);
        Phone.select(again, (List) Phone.screen(again, List.class, "LoveForHT"), "lan&co");
        Phone.screen(again, Form.class, "LoveForHT: lan&co");
        assertEquals("9 sms", again.remain.getText());
        assertEquals(midlet.currentTime(), again.statusLabel.getText());
    }

    @Test
    public void paidSmsLeavesQuota() throws Exception {
        Form sms = Phone.account(midlet, "LoveForHT", "lan", "pw");
        // After switching to paid, the send reaches the gateway but the quota stays at 10.
        midlet.commandAction(midlet.paid, sms);
        Phone.send(midlet, sms, "0901", "paid");
        assertEquals(1, gateway.sent.size());
        assertEquals("10 sms", midlet.remain.getText());
    }

    @Test
    public void checkAccountShowsAndSavesQuota() throws Exception {
        Form sms = Phone.account(midlet, "GenQ", "lan", "pw");
        midlet.commandAction(midlet.checkCmd, sms);
        Form result = (Form) Phone.screen(midlet, Form.class, Phone.RESULT);
        // Searching for " 10 " with a space on each side at an index above 0 requires the number
        // inside the text, not at its start.
        assertTrue(Phone.text(result).indexOf(" 10 ") > 0);
        assertEquals("10 sms", midlet.remain.getText());
        // A restart proves the quota was stored, not only shown.
        assertEquals("10", Phone.restart().rm);
        assertEquals(0, gateway.sent.size());
    }

    @Test
    public void captchaWrongThenRightCode() throws Exception {
        Form sms = Phone.account(midlet, "Viettel", "lan", "pw");
        midlet.input.setString("0901");
        midlet.acode.setString("hello");
        midlet.commandAction(midlet.sendCmd, sms);
        Form captcha = (Form) Phone.screen(midlet, Form.class, "Captcha");
        // Item 1 of the captcha form is an ImageItem that must hold a loaded image.
        assertNotNull(((ImageItem) captcha.get(1)).getImage());
        String first = midlet.cookie;
        midlet.captcha.setString("wrong");
        midlet.commandAction(midlet.sendC, captcha);
        captcha = (Form) Phone.next(midlet, Form.class, "Captcha", captcha);
        // A wrong code must bring a new captcha form with a new cookie, and nothing may be sent.
        assertTrue(!first.equals(midlet.cookie));
        assertEquals(0, gateway.sent.size());
        // captchaCodes maps each cookie to the code the gateway accepts, so the right code is
        // looked up by the current cookie.
        midlet.captcha.setString(gateway.captchaCodes.get(midlet.cookie));
        midlet.commandAction(midlet.sendC, captcha);
        Phone.screen(midlet, Form.class, Phone.RESULT);
        assertEquals("SMS service=7 username=lan phone=0901 content=hello", gateway.sent.get(0));
        assertEquals("9 sms", midlet.remain.getText());
    }

    @Test
    public void lastAccountSendsChecksAndSaves() throws Exception {
        Form sms = Phone.account(midlet, "AloFun", "lan", "pw");
        midlet.commandAction(midlet.checkCmd, sms);
        Phone.screen(midlet, Form.class, Phone.RESULT);
        // the app opens on the last account's SMS screen, with no account list open
        midlet = Phone.restart();
        sms = (Form) Phone.screen(midlet, Form.class, "AloFun: lan");
        Phone.send(midlet, sms, "0901", "from last");
        assertEquals("SMS service=5 username=lan phone=0901 content=from last", gateway.sent.get(0));
        midlet = Phone.restart();
        sms = (Form) Phone.screen(midlet, Form.class, "AloFun: lan");
        assertEquals("9 sms", midlet.remain.getText());
        // the main menu's first entry
        midlet.commandAction(midlet.BackMenu, sms);
        // The first main menu entry reads user[quota], here lan[9] after one send.
        Phone.select(midlet, (List) Phone.screen(midlet, List.class, "TinhTeSMS"), "lan[9]");
        sms = (Form) Phone.screen(midlet, Form.class, "AloFun: lan");
        midlet.commandAction(midlet.checkCmd, sms);
        Phone.screen(midlet, Form.class, Phone.RESULT);
        // The check after the send stores 9 again.
        assertEquals("9", Phone.restart().rm);
    }

    @Test
    public void errorPaths() throws Exception {
        // The '&' in the password lets the second account below differ only after it.
        Form sms = Phone.account(midlet, "LoveForHT", "lan", "pw&1");
        midlet.input.setString("0901");
        // No text is typed, so the app must refuse with the alert below.
        midlet.commandAction(midlet.sendCmd, sms);
        Alert alert = (Alert) Phone.screen(midlet, Alert.class, "Error");
        assertEquals("Unknow number or SMS is null", alert.getString());

        // Ten sends use up the quota of 10. The eleventh must be refused, and the sent list stays
        // at 10.
        for (int i = 0; i < 10; i++) {
            Phone.send(midlet, sms, "0901", "sms " + i);
        }
        Form result = Phone.send(midlet, sms, "0901", "one more");
        assertEquals(10, gateway.sent.size());
        assertTrue(Phone.text(result).indexOf("H\u00ea\u0301t tin nh\u0103\u0301n") > 0);

        // same username, a password that differs after '&'
        midlet.commandAction(midlet.backCmd, result);
        midlet.commandAction(midlet.backCmd, Phone.screen(midlet, Form.class, "LoveForHT: lan"));
        List accounts = Phone.add(midlet, (List) Phone.screen(midlet, List.class, "LoveForHT"), "lan", "pw&2");
        // Index 1 is the second lan account, the one with pw&2.
        accounts.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, accounts);
        sms = (Form) Phone.screen(midlet, Form.class, "LoveForHT: lan");
        midlet.commandAction(midlet.checkCmd, sms);
        // This check must end on the ERROR form with exactly the text below.
        result = (Form) Phone.screen(midlet, Form.class, ERROR);
        assertEquals("Kh\u00f4ng th\u00ea\u0309 l\u00e2\u0301y k\u00ea\u0301t qua\u0309!", Phone.text(result));

        // With the gateway stopped, the check must end on a form titled like RESULT but without
        // the colon.
        gateway.stop();
        midlet.commandAction(midlet.checkCmd, sms);
        result = (Form) Phone.next(midlet, Form.class, "K\u00ea\u0301t qua\u0309", null);
        assertTrue(Phone.text(result).startsWith("Unable connect to server"));
    }
}
