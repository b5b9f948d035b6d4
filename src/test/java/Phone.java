import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs TinhTeSMS in MicroEmulator, headless and in this JVM, and waits for its screens. */
class Phone {

    static final String SETTINGS = "C\u00e0i \u0111\u0103\u0323t";
    static final String ADVANCED = "C\u00e0i \u0111\u0103\u0323t n\u00e2ng cao";
    static final String RESULT = "K\u00ea\u0301t qua\u0309:";

    private static boolean booted;

    /** A first start, with empty record stores. */
    static TinhTeSMS fresh() throws Exception {
        // The emulator boots once per JVM, and later calls only clear the stores. "--rms memory"
        // keeps the stores in memory.
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "TinhTeSMS"});
            // Waits up to 100 × 50 ms = 5 s for the emulator's MIDlet, then for its main menu.
            for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof TinhTeSMS); i++) {
                Thread.sleep(50);
            }
            screen((TinhTeSMS) MIDletBridge.getCurrentMIDlet(), List.class, "TinhTeSMS");
        }
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when there are no stores.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // The tests drive this new instance over the emptied stores.
        return restart();
    }

    /** The app started again on the record stores it saved. */
    static TinhTeSMS restart() throws Exception {
        TinhTeSMS midlet = new TinhTeSMS();
        midlet.startApp();
        return midlet;
    }

    /** Waits until a screen of this kind and title is shown, and returns it. */
    static Displayable screen(TinhTeSMS midlet, Class kind, String title) throws InterruptedException {
        return next(midlet, kind, title, null);
    }

    /** Waits until a screen of this kind and title other than the previous one is shown. */
    static Displayable next(TinhTeSMS midlet, Class kind, String title, Displayable previous) throws InterruptedException {
        Displayable d = null;
        // Polls up to 200 × 25 ms = 5 s.
        for (int i = 0; i < 200; i++) {
            d = Display.getDisplay(midlet).getCurrent();
            // Skipping previous keeps an earlier screen with the same kind and title from counting
            // as the new one.
            if (d != previous && kind.isInstance(d) && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(25);
        }
        // fail throws, so the return below is never reached.
        fail("expected " + kind.getName() + " " + title + ", shown: " + (d == null ? null : d.getClass().getName() + " " + d.getTitle()));
        return null;
    }

    /** The texts of a form's string items, one after the other. */
    static String text(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Only string items count, joined with nothing between them.
            if (form.get(i) instanceof StringItem) {
                sb.append(((StringItem) form.get(i)).getText());
            }
        }
        return sb.toString();
    }

    /** The item of a form with this label. */
    static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            // Returns the first match. Items without a label never match.
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        fail("no item " + label);
        return null;
    }

    /** Points the app at a gateway: Settings, Advanced, Server 1 = url, Save, choose Server 1, Save. */
    static void useServer(TinhTeSMS midlet, String url) throws InterruptedException {
        List menu = (List) screen(midlet, List.class, "TinhTeSMS");
        midlet.commandAction(midlet.optCmd, menu);
        Form settings = (Form) screen(midlet, Form.class, SETTINGS);
        midlet.commandAction(midlet.vopt, settings);
        Form advanced = (Form) screen(midlet, Form.class, ADVANCED);
        ((TextField) item(advanced, "Server 1:")).setString(url);
        midlet.commandAction(midlet.saveCmd, advanced);
        // Save shows a new settings form, so the old one must not count.
        settings = (Form) next(midlet, Form.class, SETTINGS, settings);
        ((ChoiceGroup) item(settings, "Server:")).setSelectedIndex(0, true);
        midlet.commandAction(midlet.saveCmd, settings);
        screen(midlet, List.class, "TinhTeSMS");
    }

    /** Types the number and text on the SMS screen and sends: the result form. */
    static Form send(TinhTeSMS midlet, Form sms, String phone, String text) throws InterruptedException {
        midlet.input.setString(phone);
        midlet.acode.setString(text);
        // Taken before sending, so a result form from an earlier send isn't taken for this one.
        Displayable shown = Display.getDisplay(midlet).getCurrent();
        midlet.commandAction(midlet.sendCmd, sms);
        return (Form) next(midlet, Form.class, RESULT, shown);
    }

    /** Main menu, service, Add account, Save, select it: the account's SMS screen. */
    static Form account(TinhTeSMS midlet, String service, String user, String pass) throws InterruptedException {
        select(midlet, (List) screen(midlet, List.class, "TinhTeSMS"), service);
        select(midlet, add(midlet, (List) screen(midlet, List.class, service), user, pass), user);
        return (Form) screen(midlet, Form.class, service + ": " + user);
    }

    /** Add on a service's account list, user and password, Save: the new account list. */
    static List add(TinhTeSMS midlet, List accounts, String user, String pass) throws InterruptedException {
        midlet.commandAction(midlet.AddCmd, accounts);
        // The add form carries the list's title.
        Form add = (Form) screen(midlet, Form.class, accounts.getTitle());
        midlet.input.setString(user);
        midlet.acode.setString(pass);
        midlet.commandAction(midlet.saveCmd, add);
        // Saving shows a new list with the same title.
        return (List) next(midlet, List.class, accounts.getTitle(), accounts);
    }

    /** Presses and releases a key of the phone (-1 up, -2 down), on the emulator's event thread. */
    static void key(TinhTeSMS midlet, int code) {
        // Keys go through the emulator's display access, as a real key press would.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    /** Selects the entry of a list, as the select key does. */
    static void select(TinhTeSMS midlet, List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        // Fails when no entry matches exactly.
        fail("no entry " + entry);
    }
}
