/*
 * Walks the app's own screens in MicroEmulator through Phone. It checks what each action leaves in
 * fields, labels and lists, and what Phone.restart reads back from the stored record stores. Every
 * test begins with Phone.fresh, so the stores start empty. Tests that need a network start a local
 * SmsGateway and stop it in finally. Where no screen shows a value, the app's fields are read
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** What stays on the phone: accounts, limits, numbers, signature, settings, from the app's own screens. */
public class ScreensTest {

    /**
     * Title of the signature form, held as base letters plus combining marks, since Phone.screen
     * matches titles with equals.
     */
    static final String SIGNATURE = "S\u01b0\u0309a ch\u01b0\u0303 k\u00fd";

    /**
     * Copies a list's labels, so a whole list can be checked as one space-joined string.
     */
    private static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /**
     * Sends BackMenu from whatever screen is current and waits for the main menu, so each loop
     * step or new part of a test starts from the same screen.
     */
    private static void home(TinhTeSMS midlet) throws InterruptedException {
        midlet.commandAction(midlet.BackMenu, Display.getDisplay(midlet).getCurrent());
        Phone.screen(midlet, List.class, "TinhTeSMS");
    }

    @Test
    public void freshStartOpensMainMenu() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        List menu = (List) Phone.screen(midlet, List.class, "TinhTeSMS");
        // A fresh start lists TinhTeSMS[0] first, then the eight services in this order.
        assertEquals("TinhTeSMS[0] Viettel VinaPhone MobiFone DailyInfo LoveForHT AloFun SMS.VN GenQ",
                String.join(" ", entries(menu)));
    }

    @Test
    public void accountsAddEditDeleteAndKept() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        Phone.select(midlet, (List) Phone.screen(midlet, List.class, "TinhTeSMS"), "LoveForHT");
        List accounts = (List) Phone.screen(midlet, List.class, "LoveForHT");
        // A new service has no accounts.
        assertEquals(0, accounts.size());
        midlet.commandAction(midlet.AddCmd, accounts);
        Form add = (Form) Phone.screen(midlet, Form.class, "LoveForHT");
        midlet.input.setString("an");
        midlet.commandAction(midlet.saveCmd, add);
        // Saving with a username but no password must bring the Error alert and keep the account
        // list unchanged.
        assertEquals("Please type username and password", ((Alert) Phone.screen(midlet, Alert.class, "Error")).getString());
        assertEquals("", midlet.lf);
        midlet.acode.setString("1");
        midlet.commandAction(midlet.saveCmd, add);
        // Phone.next needs the previous list, because the new list has the same kind and title.
        accounts = (List) Phone.next(midlet, List.class, "LoveForHT", accounts);
        accounts = Phone.add(midlet, accounts, "binh", "2");
        accounts = Phone.add(midlet, accounts, "chi", "3");
        assertEquals("an binh chi", String.join(" ", entries(accounts)));

        accounts.setSelectedIndex(0, true);
        // Edit on entry 0 opens the form with that account's username already filled in.
        midlet.commandAction(midlet.editCmd, accounts);
        Form edit = (Form) Phone.screen(midlet, Form.class, "LoveForHT");
        assertEquals("an", midlet.input.getString());
        midlet.input.setString("anh");
        midlet.commandAction(midlet.saveCmd, edit);
        accounts = (List) Phone.next(midlet, List.class, "LoveForHT", accounts);
        assertEquals("anh binh chi", String.join(" ", entries(accounts)));
        // the last account used, then two deleted
        Phone.select(midlet, accounts, "chi");
        midlet.commandAction(midlet.backCmd, Phone.screen(midlet, Form.class, "LoveForHT: chi"));
        accounts = (List) Phone.next(midlet, List.class, "LoveForHT", accounts);
        // Deleting index 2 and then index 1 works from the end, so each index still names the
        // intended account: chi goes, then binh, and anh is left.
        for (int i = 2; i > 0; i--) {
            accounts.setSelectedIndex(i, true);
            midlet.commandAction(midlet.delac, accounts);
            accounts = (List) Phone.next(midlet, List.class, "LoveForHT", accounts);
        }
        assertEquals("anh", String.join(" ", entries(accounts)));

        // After a restart only anh is listed, and lfp must read "1/".
        midlet = Phone.restart();
        Phone.select(midlet, (List) Phone.screen(midlet, List.class, "TinhTeSMS"), "LoveForHT");
        assertEquals("anh", String.join(" ", entries((List) Phone.screen(midlet, List.class, "LoveForHT"))));
        assertEquals("1/", midlet.lfp);
    }

    @Test
    public void openAccountShowsQuotaTimeAndLimit() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        // Each row is a service, a user and the expected text limit of that service's SMS form.
        String[][] cases = {{"Viettel", "lan", "160"}, {"VinaPhone", "0912", "100"}, {"AloFun", "lan", "157"}, {"SMS.VN", "lan", "122"}};
        for (int i = 0; i < cases.length; i++) {
            Phone.account(midlet, cases[i][0], cases[i][1], "pw");
            assertEquals(Integer.parseInt(cases[i][2]), midlet.acode.getMaxSize());
            assertEquals("0 sms", midlet.remain.getText());
            // A new account must show a quota of 0 sms and a status of 0.
            assertEquals("0", midlet.statusLabel.getText());
            home(midlet);
        }
    }

    @Test
    public void paidFreeAndWordCounter() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        Form sms = Phone.account(midlet, "VinaPhone", "0912", "pw");
        midlet.acode.setString("abc");
        // itemStateChanged is called directly because MIDP does not notify listeners of setString.
        // The label then counts 3 of 100.
        midlet.itemStateChanged(midlet.acode);
        assertEquals("SMS(3/100):", midlet.acode.getLabel());
        // paid must set money to "1" and raise the limit to 160, so the label reads 3/160.
        midlet.commandAction(midlet.paid, sms);
        assertEquals("1", midlet.money);
        assertEquals(160, midlet.acode.getMaxSize());
        assertEquals("SMS(3/160):", midlet.acode.getLabel());
        // Item 4 of the SMS form is the type choice. Index 0 must bring back money "0" and the 100
        // limit.
        ChoiceGroup type = (ChoiceGroup) sms.get(4);
        type.setSelectedIndex(0, true);
        midlet.itemStateChanged(type);
        assertEquals("0", midlet.money);
        assertEquals("SMS(3/100):", midlet.acode.getLabel());
    }

    @Test
    public void usedNumbersMostRecentFirstTenAtMost() throws Exception {
        SmsGateway gateway = new SmsGateway(0);
        try {
            TinhTeSMS midlet = Phone.fresh();
            Phone.useServer(midlet, "http://127.0.0.1:" + gateway.port() + "/");
            Form sms = Phone.account(midlet, "LoveForHT", "lan", "pw");
            // Eleven sends go to numbers ending 10 through 20, then one goes to 15 again. The list
            // keeps ten at most, newest first, so 10 drops out and 15 moves to the front with no
            // duplicate.
            for (int i = 0; i <= 10; i++) {
                Phone.send(midlet, sms, "09000000" + (10 + i), "hi");
            }
            Phone.send(midlet, sms, "0900000015", "hi");
            midlet.commandAction(midlet.pCmd, sms);
            List numbers = (List) Phone.screen(midlet, List.class, "List Numbers:");
            assertEquals("0900000015 0900000020 0900000019 0900000018 0900000017 0900000016 0900000014 0900000013 0900000012 0900000011",
                    String.join(" ", entries(numbers)));
            // Picking a number must fill the recipient field and return to the SMS form.
            Phone.select(midlet, numbers, "0900000013");
            Phone.screen(midlet, Form.class, "LoveForHT: lan");
            assertEquals("0900000013", midlet.input.getString());
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void lastSmsKeptOnBackAndUsed() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        Form sms = Phone.account(midlet, "GenQ", "lan", "pw");
        String text = "a text longer than twenty letters";
        // Going back without sending must keep the text as the last SMS, while the reopened form
        // starts empty.
        midlet.acode.setString(text);
        midlet.commandAction(midlet.backCmd, sms);
        Phone.select(midlet, (List) Phone.screen(midlet, List.class, "GenQ"), "lan");
        sms = (Form) Phone.screen(midlet, Form.class, "GenQ: lan");
        assertEquals("", midlet.acode.getString());
        midlet.commandAction(midlet.ls, sms);
        Form last = (Form) Phone.screen(midlet, Form.class, "Last SMS:");
        assertEquals(text, Phone.text(last));
        // ul must copy the last SMS into the text field and return to the SMS form.
        midlet.commandAction(midlet.ul, last);
        assertEquals(text, midlet.acode.getString());
        Phone.screen(midlet, Form.class, "GenQ: lan");
    }

    @Test
    public void signatureEnabledAndInserted() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        midlet.commandAction(midlet.signCmd, Phone.screen(midlet, List.class, "TinhTeSMS"));
        Form sign = (Form) Phone.screen(midlet, Form.class, SIGNATURE);
        midlet.input.setString("--An");
        midlet.commandAction(midlet.savesign, sign);
        Phone.screen(midlet, List.class, "TinhTeSMS");
        Form sms = Phone.account(midlet, "GenQ", "lan", "pw");
        // With a signature saved, a new SMS form must start with it, and clear must leave it in.
        assertEquals("--An", midlet.acode.getString());
        midlet.acode.setString("hi");
        midlet.commandAction(midlet.clearCmd, sms);
        assertEquals("--An", midlet.acode.getString());

        home(midlet);
        midlet.commandAction(midlet.optCmd, Phone.screen(midlet, List.class, "TinhTeSMS"));
        Form settings = (Form) Phone.screen(midlet, Form.class, Phone.SETTINGS);
        ((ChoiceGroup) Phone.item(settings, "Ch\u01b0\u0303 k\u00fd")).setSelectedIndex(1, true);
        // After choosing option 1 of the signature group, the form must start empty, and insertCmd
        // must add the signature at the end of the text.
        midlet.commandAction(midlet.saveCmd, settings);
        Phone.select(midlet, (List) Phone.screen(midlet, List.class, "TinhTeSMS"), "GenQ");
        Phone.select(midlet, (List) Phone.screen(midlet, List.class, "GenQ"), "lan");
        sms = (Form) Phone.screen(midlet, Form.class, "GenQ: lan");
        assertEquals("", midlet.acode.getString());
        midlet.acode.setString("hi");
        midlet.commandAction(midlet.insertCmd, sms);
        assertEquals("hi--An", midlet.acode.getString());
        midlet.commandAction(midlet.clearCmd, sms);
        assertEquals("", midlet.acode.getString());
    }

    @Test
    public void settingsSavedAndLanguageAtOnce() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        midlet.commandAction(midlet.optCmd, Phone.screen(midlet, List.class, "TinhTeSMS"));
        Form settings = (Form) Phone.screen(midlet, Form.class, Phone.SETTINGS);
        ((ChoiceGroup) Phone.item(settings, "Ng\u00f4n ng\u01b0\u0303")).setSelectedIndex(1, true);
        ((ChoiceGroup) Phone.item(settings, "Rung")).setSelectedIndex(2, true);
        ((ChoiceGroup) Phone.item(settings, "C\u00e0i \u0111\u0103\u0323t ri\u00eang")).setSelectedIndex(8, false);
        ((ChoiceGroup) Phone.item(settings, "Server:")).setSelectedIndex(1, true);
        // The key press comes in on the emulator's event thread, so the save below also tests that
        // screens still change afterwards.
        Phone.key(midlet, -2); // keys move over the form, and the screens still change after it
        midlet.commandAction(midlet.saveCmd, settings);
        Phone.screen(midlet, List.class, "TinhTeSMS");
        // The language changes as soon as settings are saved: optCmd reads Setting, and the SMS
        // form reads Recipient:.
        assertEquals("Setting", midlet.optCmd.getLabel());
        Phone.account(midlet, "GenQ", "lan", "pw");
        assertEquals("Recipient:", midlet.input.getLabel());

        midlet = Phone.restart();
        // After a restart, ntv and dur must hold the chosen indexes 1 and 2, and the server must
        // be s2, the second choice.
        assertEquals("1", midlet.ntv);
        assertEquals("2", midlet.dur);
        assertEquals("0", midlet.chm);
        assertEquals(midlet.s2, midlet.server);
        midlet.commandAction(midlet.optCmd, Phone.screen(midlet, List.class, "TinhTeSMS"));
        // The settings form title and item labels stay in the language chosen before the restart.
        settings = (Form) Phone.screen(midlet, Form.class, "Setting");
        assertEquals(1, ((ChoiceGroup) Phone.item(settings, "Language")).getSelectedIndex());
    }

    @Test
    public void advancedMenuEntriesAndServersSaved() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        midlet.commandAction(midlet.optCmd, Phone.screen(midlet, List.class, "TinhTeSMS"));
        Form settings = (Form) Phone.screen(midlet, Form.class, Phone.SETTINGS);
        midlet.commandAction(midlet.vopt, settings);
        Form advanced = (Form) Phone.screen(midlet, Form.class, Phone.ADVANCED);
        // Unchecking entries 0 and 1 of Main Menu must remove the first two main menu lines,
        // TinhTeSMS[0] and Viettel.
        ChoiceGroup entries = (ChoiceGroup) Phone.item(advanced, "Main Menu");
        entries.setSelectedIndex(0, false);
        entries.setSelectedIndex(1, false);
        ((TextField) Phone.item(advanced, "Server 5:")).setString("http://127.0.0.1:9/");
        midlet.commandAction(midlet.saveCmd, advanced);
        settings = (Form) Phone.next(midlet, Form.class, Phone.SETTINGS, settings);
        // Server 5 must show up at once as choice 4 of the Settings server group.
        assertEquals("http://127.0.0.1:9/", ((ChoiceGroup) Phone.item(settings, "Server:")).getString(4));
        midlet.commandAction(midlet.BackMenu, settings);
        String menu = "VinaPhone MobiFone DailyInfo LoveForHT AloFun SMS.VN GenQ";
        assertEquals(menu, String.join(" ", entries((List) Phone.screen(midlet, List.class, "TinhTeSMS"))));
        midlet = Phone.restart();
        // The shortened menu and Server 5 must also survive a restart.
        assertEquals(menu, String.join(" ", entries((List) Phone.screen(midlet, List.class, "TinhTeSMS"))));
        assertEquals("http://127.0.0.1:9/", midlet.s5);
    }

    @Test
    public void chooseServerUsedByNextRequest() throws Exception {
        SmsGateway gateway = new SmsGateway(0);
        try {
            TinhTeSMS midlet = Phone.fresh();
            String url = "http://127.0.0.1:" + gateway.port() + "/";
            midlet.commandAction(midlet.optCmd, Phone.screen(midlet, List.class, "TinhTeSMS"));
            midlet.commandAction(midlet.vopt, Phone.screen(midlet, Form.class, Phone.SETTINGS));
            Form advanced = (Form) Phone.screen(midlet, Form.class, Phone.ADVANCED);
            ((TextField) Phone.item(advanced, "Server 2:")).setString(url);
            midlet.commandAction(midlet.saveCmd, advanced);
            home(midlet);
            Form sms = Phone.account(midlet, "GenQ", "lan", "pw");
            // svch opens a server choice form with the SETTINGS title. Picking choice 1 must
            // return to the SMS form without a save.
            midlet.commandAction(midlet.svch, sms);
            Form servers = (Form) Phone.screen(midlet, Form.class, Phone.SETTINGS);
            ChoiceGroup choice = (ChoiceGroup) Phone.item(servers, "Server:");
            choice.setSelectedIndex(1, true);
            midlet.itemStateChanged(choice);
            Phone.screen(midlet, Form.class, "GenQ: lan");
            midlet.commandAction(midlet.checkCmd, sms);
            Phone.screen(midlet, Form.class, Phone.RESULT);
            // 10 sms shows that the check reached the gateway through Server 2.
            assertEquals("10 sms", midlet.remain.getText());
            // The choice must also be stored, so a restart's server is the same URL.
            assertEquals(url, Phone.restart().server);
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void backGoesWhereTheCodeSends() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        Form sms = Phone.account(midlet, "GenQ", "lan", "pw");
        // Back must lead from Last SMS to the SMS form, from the SMS form to the account list, and
        // from Add to the account list.
        midlet.commandAction(midlet.ls, sms);
        midlet.commandAction(midlet.backCmd, Phone.screen(midlet, Form.class, "Last SMS:"));
        Phone.screen(midlet, Form.class, "GenQ: lan");
        midlet.commandAction(midlet.backCmd, sms);
        List accounts = (List) Phone.screen(midlet, List.class, "GenQ");
        midlet.commandAction(midlet.AddCmd, accounts);
        midlet.commandAction(midlet.backCmd, Phone.screen(midlet, Form.class, "GenQ"));
        Phone.next(midlet, List.class, "GenQ", accounts);

        home(midlet);
        midlet.commandAction(midlet.optCmd, Phone.screen(midlet, List.class, "TinhTeSMS"));
        Form settings = (Form) Phone.screen(midlet, Form.class, Phone.SETTINGS);
        midlet.commandAction(midlet.vopt, settings);
        // Back from the advanced form must lead to a new Settings form.
        midlet.commandAction(midlet.backCmd, Phone.screen(midlet, Form.class, Phone.ADVANCED));
        settings = (Form) Phone.next(midlet, Form.class, Phone.SETTINGS, settings);
        // "Back to main menu"
        ((ChoiceGroup) Phone.item(settings, "C\u00e0i \u0111\u0103\u0323t ri\u00eang")).setSelectedIndex(2, true);
        midlet.commandAction(midlet.saveCmd, settings);
        Phone.select(midlet, (List) Phone.screen(midlet, List.class, "TinhTeSMS"), "GenQ");
        Phone.select(midlet, (List) Phone.screen(midlet, List.class, "GenQ"), "lan");
        // With the chosen option saved, Back on the SMS form must lead to the main menu instead of
        // the account list.
        midlet.commandAction(midlet.backCmd, Phone.screen(midlet, Form.class, "GenQ: lan"));
        Phone.screen(midlet, List.class, "TinhTeSMS");
    }

    @Test
    public void aboutAndExit() throws Exception {
        TinhTeSMS midlet = Phone.fresh();
        List menu = (List) Phone.screen(midlet, List.class, "TinhTeSMS");
        midlet.commandAction(midlet.aboutCmd, menu);
        Form about = (Form) Phone.screen(midlet, Form.class, "About");
        // Item 0 of the About form is an image that must be loaded, and the text must start with
        // the app name and version.
        assertNotNull(((ImageItem) about.get(0)).getImage());
        assertTrue(Phone.text(about).startsWith("TinhTeSMS 1.0"));
        midlet.commandAction(midlet.BackMenu, about);
        midlet.commandAction(midlet.exitCmd, Phone.next(midlet, List.class, "TinhTeSMS", menu));
        // Exit must end the midlet, so the emulator no longer reports it as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
