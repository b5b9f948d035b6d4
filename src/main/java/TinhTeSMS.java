/*
 * Runs a mobile SMS client. The user picks one of eight services, manages the accounts saved for
 * each service, writes a message, and the request is handed to a background fetcher that talks to
 * a configured server. Every setting, account list, quota, recent number and the last message is
 * kept in six Preferences stores. The constructor loads them all into string fields, and the save
 * methods write them back. Navigation is a small state machine: each screen builder sets Now, and
 * commandAction, itemStateChanged and back decide what to do from the command pressed plus Now. A
 * service's accounts are stored as slash-terminated strings, which sv splits into the parallel
 * arrays la/lp/lr/lt. Add, edit and delete rebuild those strings from the arrays and persist them.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements both listener interfaces so that one object receives every softkey press
 * (commandAction) and every field edit (itemStateChanged). addFormCommand, addListCommand, sms and
 * option register it on each screen they build.
 */
public class TinhTeSMS extends MIDlet implements CommandListener, ItemStateListener {
    String ver = "20101001"; //ver
    
    /**
     * server is the base URL passed to getgsms and falls back to df when no "Server" preference
     * exists. data holds the query string built by the send or check command, and the captcha
     * command reuses it. ntv and isbb are "0"/"1" flags for English labels and the half-QWERTY
     * counter layout.
     */
    String server,data,str,magicSMSacc,magicSMSpass,lastime,recp,ntv,df="http://server4.example/sms/",isbb;
    /**
     * Recently used recipient numbers, newest in p1. Unused slots default to "0", which inputp
     * hides because it shows only entries longer than one character.
     */
    String p1,p2,p3,p4,p5,p6,p7,p8,p9,p10;
    /**
     * Seeded from the persisted lastcookie and reset to "" by useacc. The send, check and captcha
     * commands issue a request only when the cookie is not "null" or "0".
     */
    String cookie = null;
    String lastcookie,scaptcha,dur,sig,sign,service,Now,s1,s2,s3,s4,s5;
    /**
     * Most of these are "0"/"1" option flags read from luu: c_s server menu, wc live counter, bt
     * back to main menu, cm clear command, pm paid toggle, ms last-SMS saving, um used numbers,
     * chm check account. money is "0" for free and "1" for paid. rm is the remaining count shown
     * for the last account.
     */
    public String lastacc,lastpass,lastservice,rm,c_s,money,wc,dmp,tmp,rmp,ts,cm,pm,dv,ms,um,bt,chm;
    /**
     * Display names of services 1 to 8 in order (d1 is service "1", and so on). The names double
     * as lookup keys: the Main branch of commandAction and saveAllAccounts find the service by
     * string equality, so the label and the lookup must stay identical.
     */
    String d1="VinaPhone",d2="MobiFone",d3="DailyInfo",d4="LoveForHT",d5="AloFun",d6="SMS.VN",d7="Viettel",d8="GenQ";
    StringItem remain,wrm;
    /**
     * Parallel arrays for the open service: username, password, remaining quota and time, all
     * indexed by position in the acc list. sv replaces them with split results, so 100 is only the
     * starting size.
     */
    String[] la= new String[100];
    String[] lp= new String[100];
    String[] lr= new String[100];
    String[] lt= new String[100];
    /**
     * max is the current message length limit, applied to the message field. dc remembers the
     * chosen account index so sv can reselect it, and mdc does the same for the main menu. dr is
     * passed to vibrate, which ignores it.
     */
    int dr,max,dc=0,mdc=0;
    /**
     * rmt and nt are the quota and time shown on the composer. v0 to v8 are "1"/"0" visibility
     * flags for the main menu entries, in the order the last account comes first, then d7, then d1
     * through d6, then d8.
     */
    String rmt,nt,lsms,v0,v1,v2,v3,v4,v5,v6,v7,v8;
    List acc;
    /**
     * Per-service account lists, usernames in one string and passwords in the matching "p" string.
     * Each entry ends with '/', for example "alice/bob/" paired with "pw1/pw2/".
     */
    String vt,vtp,mb,mbp,vn,vnp,lf,lfp,dl,dlp,svn,svnp,al,alp,gq,gqp; // saved
    /**
     * Per-service quota (r) and time (t) lists, slash-terminated with one entry per saved account.
     * saveNewAccount appends "0/" to each so the lists keep the same entry count as the account
     * strings.
     */
    String r1,r2,r3,r4,r5,r6,r7,r8,t1,t2,t3,t4,t5,t6,t7,t8; //saved recent
    urlencode _urlencode = new urlencode();
    Display display = null;
    /**
     * show compares against this reference and skips setCurrent when the screen is already
     * current, so the builders can call show after every append without resetting focus.
     */
    Displayable shown = null; // the emulator loses a form's focus when the same screen is set again
    List menu=null;
    Form ResultForm=null;
    Form inputForm=null;
    Form captchaform=null;
    private ChoiceGroup tv=null,sigt=null,mn,dk=null;
    private List usn=null;
    private ChoiceGroup svtd=null,vib=null,smsType = null;
    StringSpliter _split = new StringSpliter();
    /**
     * mPreferences holds rm, lastime, sign, p1 to p10 and lastcookie. luu holds options and
     * server, lac the accounts, lv the menu visibility and server list, slast the quotas and
     * times, and ss the last account, password, service and message.
     */
    Preferences mPreferences=null,luu=null,lac=null,lv=null,slast=null,ss=null;
    Image im,a_img;
    public StringItem statusLabel;
    TextField captcha = null,input = null,acode = null,sr1 = null,sr2 = null,sr3 = null,sr4 = null,sr5 = null;
    Command checkCmd,pCmd,BackMenu,backCmd,sendCmd,stopCmd,saveCmd,exitCmd,aboutCmd,clearCmd,optCmd,signCmd,insertCmd,editCmd,vopt,AddCmd,savesign,delac,svch,paid,sendC,ul,ls;
    /**
     * Opens the stores, then reads every persisted value with a default, so a fresh install starts
     * with English off, every menu entry visible and empty account lists. No screen is built here
     * because the Display is obtained only in startApp.
     */
    public TinhTeSMS() {
        try {
            mPreferences = new Preferences("preferences");
            luu = new Preferences("luu");
            lac = new Preferences("lac");
            lv = new Preferences("lv");
            slast = new Preferences("slast");
            ss = new Preferences("ss");
        } catch(RecordStoreException rse) {}
        // readPref returns the given default for any key never written. A store that has never
        // been saved therefore yields, for example, ntv "0" (Vietnamese) and cm "1" (clear command
        // on).
        ntv=readPref(luu,"ntv","0");
        isbb=readPref(luu,"isbb","0");   
        cm=readPref(luu,"cm","1");
        pm=readPref(luu,"pm","1");
        c_s=readPref(luu,"cs","1");
        wc=readPref(luu,"wc","1");
        dur=readPref(luu,"dur","1");
        sig=readPref(luu,"sig","0");
        ms=readPref(luu,"ms","1");
        um=readPref(luu,"um","1");
        bt=readPref(luu,"bt","0");
        chm=readPref(luu,"ch","1");
        server=readPref(luu,"Server",df);
        rm=readPref(mPreferences,"rm","0");
        lastime=readPref(mPreferences,"lastime","0");
        sign=readPref(mPreferences,"sign","");
        lastacc=readPref(ss,"lastacc","TinhTeSMS");
        lastpass=readPref(ss,"lastpass","TinhTeSMS");
        lastservice=readPref(ss,"lastservice","7");
        lsms=readPref(ss,"sms","");
        //// load saved recent
        r1=readPref(slast,"r1","");
        r2=readPref(slast,"r2","");
        r3=readPref(slast,"r3","");
        r4=readPref(slast,"r4","");
        r5=readPref(slast,"r5","");
        r6=readPref(slast,"r6","");
        r7=readPref(slast,"r7","");
        r8=readPref(slast,"r8","");
        t1=readPref(slast,"t1","");
        t2=readPref(slast,"t2","");
        t3=readPref(slast,"t3","");
        t4=readPref(slast,"t4","");
        t5=readPref(slast,"t5","");
        t6=readPref(slast,"t6","");
        t7=readPref(slast,"t7","");
        t8=readPref(slast,"t8","");
        /// load menu visibility and server list
        v0=readPref(lv,"v0","1");
        v1=readPref(lv,"v1","1");
        v2=readPref(lv,"v2","1");
        v3=readPref(lv,"v3","1");
        v4=readPref(lv,"v4","1");
        v5=readPref(lv,"v5","1");
        v6=readPref(lv,"v6","1");
        v7=readPref(lv,"v7","1");
        v8=readPref(lv,"v8","1");
        s1=readPref(lv,"s1","http://server1.example/");
        s2=readPref(lv,"s2","http://server2.example/sms/");
        s3=readPref(lv,"s3","http://server3.example/");
        s4=readPref(lv,"s4","http://server4.example/sms/");
        s5=readPref(lv,"s5","http://server5.example/");
        /// load saved accounts
        vt=readPref(lac,"vt","");
        vtp=readPref(lac,"vtp","");
        vn=readPref(lac,"vn","");
        vnp=readPref(lac,"vnp","");
        mb=readPref(lac,"mb","");
        mbp=readPref(lac,"mbp","");
        dl=readPref(lac,"dl","");
        dlp=readPref(lac,"dlp","");
        lf=readPref(lac,"lf","");
        lfp=readPref(lac,"lfp","");
        al=readPref(lac,"al","");
        alp=readPref(lac,"alp","");
        svn=readPref(lac,"svn","");
        svnp=readPref(lac,"svnp","");
        gq=readPref(lac,"gq","");
        gqp=readPref(lac,"gqp","");
        p1=readPref(mPreferences,"p1","0");
        p2=readPref(mPreferences,"p2","0");
        p3=readPref(mPreferences,"p3","0");
        p4=readPref(mPreferences,"p4","0");
        p5=readPref(mPreferences,"p5","0");
        p6=readPref(mPreferences,"p6","0");
        p7=readPref(mPreferences,"p7","0");
        p8=readPref(mPreferences,"p8","0");
        p9=readPref(mPreferences,"p9","0");
        p10=readPref(mPreferences,"p10","0");
        lastcookie=readPref(mPreferences,"lastcookie","");
        // The saved cookie becomes the working cookie, so the first send after a restart passes
        // the cookie check in commandAction when one was persisted.
        cookie = lastcookie;
        // Commands must exist before any screen adds them. commandAction compares Command objects
        // by identity, so screens are built after the latest refresh.
        refresh();
        try {
            // A failed image load is ignored, leaving a_img null for the About screen.
            a_img= Image.createImage("/3.png");
        } catch (Exception e) {}
     }

    /**
     * Builds the first screen only once: on resume from pause, display is already set and nothing
     * is rebuilt. The main menu opens when rm starts with "0" or the last-account entry is hidden.
     * Otherwise the composer opens directly for the last account; for example, rm "25" with v0 "1"
     * goes to loadlast and then sms.
     */
    public void startApp() throws MIDletStateChangeException {
    	if(display == null){
            display = Display.getDisplay(this);
            if (bl(rm.substring(0,1),"0")| bl(v0,"0")){
            mainMenu();
            }else{
            loadlast();
            sms();
            }
       }
    }

    public void pauseApp() { }

    /**
     * exitCmd reaches this with true. Calling notifyDestroyed tells the platform the MIDlet has
     * finished.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    private String readPref(Preferences prefs, String key, String def) {
        String value = prefs.get(key);
        if (value == null) {
            value = def;
        }
        return value;
    }
    /**
     * A RecordStoreException on save is swallowed, so a failed write leaves no trace and the
     * in-memory field keeps the new value.
     */
    public void savePrefs(Preferences prefs) {
        try {
            prefs.save();
        } catch(RecordStoreException rse) { }
    }
    
    /**
     * The argument is overwritten before use, so only dur decides the length: "1" gives 200 ms,
     * "2" gives 500 ms, and anything else gives 0, which vibrates nothing.
     */
    public void vibrate(int dr) {
         if (bl((dur),"1")){
         dr=200;
         }else if (bl((dur),"2")){
         dr=500;
         }else {
         dr=0;
         }
         display.vibrate(dr);
    }
    /**
     * Recreates every Command with English labels when ntv is "1" and Vietnamese labels otherwise.
     * Because the objects are new, a screen built before a language change holds commands that no
     * longer match in commandAction until it is rebuilt; mainMenu calls this first for that
     * reason. sendCmd and sendC share a label but are told apart by identity: sendCmd sits on the
     * composer and sendC on the captcha form.
     */
    public void refresh(){
        if (bl((ntv),"1")){
               ul=new Command("Use" ,Command.OK, 0);
               BackMenu=new Command("Back" ,Command.BACK, 9);
               backCmd=new Command("Back" ,Command.BACK, 8);
               sendC=new Command("Send" ,Command.OK, 0);
               sendCmd=new Command("Send" ,Command.OK, 0);
               pCmd=new Command("Used Numbers" ,Command.OK, 1);
               checkCmd=new Command("Check Account" ,Command.OK, 2);
               insertCmd =new Command("Insert signature" ,Command.OK, 3);
               ls=new Command("Last SMS" ,Command.OK, 4);
               clearCmd=new Command("Clear Field" ,Command.OK, 5);
               svch=new Command("Chose server" ,Command.OK, 7);
               paid=new Command("Paid/Free" ,Command.OK, 6);
               stopCmd=new Command("Back" ,Command.BACK, 1);
               aboutCmd =new Command("About" ,Command.OK, 4);
               signCmd =new Command("Signature" ,Command.OK, 3);
               optCmd =new Command("Setting" ,Command.OK, 2);
               vopt =new Command("Advanced" ,Command.OK, 2);
               exitCmd=new Command("Exit" ,Command.EXIT, 6);
               AddCmd =new Command("Add" ,Command.OK, 2);
               editCmd =new Command("Edit" ,Command.OK, 3);
               delac =new Command("Delete" ,Command.OK, 4);
               saveCmd=new Command("Save" ,Command.OK, 0);
               savesign=new Command("Save" ,Command.OK, 0);
        }else{
               ul=new Command("D\u00f9ng" ,Command.OK, 0);
               BackMenu=new Command("Tr\u01a1\u0309 la\u0323i" ,Command.BACK, 8);
               backCmd=new Command("Tr\u01a1\u0309 la\u0323i" ,Command.BACK, 8);
               sendCmd=new Command("G\u01b0\u0309i" ,Command.OK, 0);
               sendC=new Command("G\u01b0\u0309i" ,Command.OK, 0);
               pCmd=new Command("S\u00f4\u0301 \u0111\u00e3 d\u00f9ng" ,Command.OK, 1);
               checkCmd=new Command("Ki\u00ea\u0309m tra t\u00e0i khoa\u0309n" ,Command.OK, 2);
               insertCmd =new Command("Ch\u00e8n ch\u01b0\u0303 k\u00fd" ,Command.OK, 3);
               ls=new Command("Tin \u0111\u00e3 g\u01b0\u0309i" ,Command.OK, 4);
               clearCmd=new Command("X\u00f3a n\u00f4\u0323i dung" ,Command.OK, 5);
               paid=new Command("Paid/Free" ,Command.OK, 6);
               svch=new Command("Cho\u0323n server" ,Command.OK, 7);
               stopCmd=new Command("Tr\u01a1\u0309 la\u0323i" ,Command.BACK, 1);
               aboutCmd =new Command("Th\u00f4ng tin" ,Command.OK, 4);
               signCmd =new Command("Ch\u01b0\u0303 k\u00fd" ,Command.OK, 3);
               optCmd =new Command("C\u00e0i \u0111\u0103\u0323t" ,Command.OK, 2);
               vopt =new Command("C\u00e0i \u0111\u0103\u0323t n\u00e2ng cao" ,Command.OK, 2);
               exitCmd=new Command("Tho\u00e1t" ,Command.EXIT, 6);
               AddCmd =new Command("Th\u00eam" ,Command.OK, 2);
               editCmd =new Command("S\u01b0\u0309a" ,Command.OK, 3);
               delac =new Command("X\u00f3a" ,Command.OK, 4);
               saveCmd=new Command("L\u01b0u" ,Command.OK, 0);
               savesign=new Command("L\u01b0u" ,Command.OK, 0);
        }
    }
    /**
     * Resetting dc makes the next account list open on its first entry. Setting Now to "Main" lets
     * a list selection, which matches none of the named commands, fall into the Main branch of
     * commandAction.
     */
    void mainMenu(){
               dc=0;
               refresh();
               menu=new List("TinhTeSMS", List.IMPLICIT);
               // The label joins the last account with its remaining count, for example
               // "TinhTeSMS[0]" with the defaults. commandAction rebuilds the same string to
               // recognise this entry.
               if (bl(v0, "1")) addListItem(menu, lastacc+"["+rm+"]");
               if (bl(v1, "1")) addListItem(menu, d7);
               if (bl(v2, "1")) addListItem(menu, d1);
               if (bl(v3, "1")) addListItem(menu, d2);
               if (bl(v4, "1")) addListItem(menu, d3);
               if (bl(v5, "1")) addListItem(menu, d4);
               if (bl(v6, "1")) addListItem(menu, d5);
               if (bl(v7, "1")) addListItem(menu, d6);
               if (bl(v8, "1")) addListItem(menu, d8);
               // Restores the entry chosen last time. mdc is an index, so it points at whatever
               // entry now sits in that position.
               if (menu.size()>0)menu.setSelectedIndex(mdc, true );
               addListCommand(menu, optCmd);
               addListCommand(menu, signCmd );
               addListCommand(menu, aboutCmd );
               addListCommand(menu, exitCmd);
               Now="Main";
     }
    /**
     * Stores a quota and time for the selected account of the open service, then rewrites that
     * service's r and t strings from lr/lt. A blank quota, a single space or an empty time leaves
     * the arrays unchanged, but the strings are still rewritten. For example, with two accounts,
     * lr ["5","0"] and quota "12" for index 1, the string becomes "5/12/".
     */
    public void saveQuota(String quota, String time){
               // loadlast sets acc to null, so quotas reported while using the last account are
               // not written to any list.
               if (acc==null) return; // last account: no account list is open
               rmp="";
               tmp="";
               int w=selectedIndex(null,acc);
               if ((quota.length()>=1 && quota!=null&& !bl(quota," ") && time.length()!=0)) {
               lr[w]=quota;lt[w]=time;
               }
               // Loops over acc.size(), not the array length, so only the entries shown in the
               // list are written back.
               for(int i=0;i<=(acc.size()-1);i++){
               rmp=rmp+lr[i]+'/';tmp=tmp+lt[i]+'/';
               };
                if (bl((service), "1")){
                r1=rmp; slast.put("r1", r1);   
                t1=tmp; slast.put("t1", t1);
                }else if (bl((service), "2")){
                r2=rmp; slast.put("r2", r2); 
                t2=tmp; slast.put("t2", t2);
                }else if (bl((service), "3")){
                r3=rmp; slast.put("r3", r3); 
                t3=tmp; slast.put("t3", t3);
                }else if (bl((service), "4")){
                r4=rmp; slast.put("r4", r4); 
                t4=tmp; slast.put("t4", t4);
                }else if (bl((service), "5")){
                r5=rmp; slast.put("r5", r5); 
                t5=tmp; slast.put("t5", t5);
                }else if (bl((service), "6")){
                r6=rmp; slast.put("r6", r6); 
                t6=tmp; slast.put("t6", t6);
                }else if (bl((service), "7")){
                r7=rmp; slast.put("r7", r7); 
                t7=tmp; slast.put("t7", t7);
                }else if (bl((service), "8")){
                r8=rmp; slast.put("r8", r8); 
                t8=tmp; slast.put("t8", t8);
                }
                savePrefs(slast);
    }
    /**
     * Builds and shows a status screen. With c equal to 1 the device vibrates and back and exit
     * commands are offered. Otherwise only stopCmd is offered, which returns straight to the
     * composer.
     */
    public void Result(String title,String text,int c){
           ResultForm = new Form("");
           ResultForm.setTitle(title); //tiêu đề
           ResultForm.append(text); //noi dung
           if (c==1)
           {
           vibrate(dr);
           addFormCommand(ResultForm, backCmd);
           addFormCommand(ResultForm, exitCmd);
           }else{
            addFormCommand(ResultForm, stopCmd);
            }
           // Now "p" makes backCmd fall to the final else branch of back(), which returns to the
           // composer.
           Now="p"; 
    }
    /**
     * Builds the new-account form for the open service. Now "add" routes saveCmd to saveNewAccount
     * and backCmd to saveAllAccounts.
     */
    public void add(){
           inputForm = new Form(dv);
           input = new TextField("User:","",30,TextField.URL);
           acode = new TextField("Pass:","",30,TextField.PASSWORD);
           // Services 1 to 3 take numeric usernames, so the user field is switched from URL input
           // to digits only.
           if (bl((service),"1")||bl((service),"2")||bl((service),"3")){
           input.setConstraints(TextField.NUMERIC);
           }
           addFormCommand(inputForm,backCmd);
           addFormCommand(inputForm, saveCmd);
           addFormItem(inputForm, input);
           addFormItem(inputForm,acode);
           Now="add";
    }
    /**
     * Also called directly by commandAction after paid, clear, insert and last-SMS actions, so
     * label and limit changes made in code show up without a key event. In composer mode it
     * refreshes the "SMS(count/max):" counter and, when the free/paid choice changes, recomputes
     * max. In server-choice mode it saves the chosen server and returns to the composer.
     */
    public final void itemStateChanged(Item t) {
           if (bl(Now, "sms")){
                // The count is read before either branch, so the smsType branch shows the current
                // length against the new max.
                int w = acode.size();
               if (t == acode) {
                      // In half-QWERTY mode (isbb "1") sms() clears the message field's label, and
                      // the counter lives in the separate StringItem wrm instead.
                      if (bl(isbb, "1")){
                      wrm.setLabel("SMS("+w+"/"+max+"):");
                      }else{
                      acode.setLabel("SMS("+w+"/"+max+"):");
                      }
            } else if (t == smsType) {
                     // Free messages get a per-service limit; paid messages always get 160.
                     // Services 5 and 6 subtract the account name length, so account "abc" on
                     // service 5 gives 157.
                     if (smsType.isSelected(0)) {
                         money = "0";
                         if (bl((service), "1")){
                         max =100;
                         }else if (bl((service), "2")){
                         max=138;
                         }else if (bl((service), "3")){
                         max =130;
                         }else if (bl((service), "4")){
                         max =140;
                         }else if (bl((service), "5")){
                         max =160-magicSMSacc.length();
                         }else if (bl((service), "6")){
                         max =125-magicSMSacc.length();
                         }else if (bl((service), "7")){
                         max =160;
                         }else if (bl((service), "8")){
                         max =143;
                         }
                      } else {money = "1";
                      max =160;
                      }
                      if (bl(isbb, "1")){
                      wrm.setLabel("SMS("+w+"/"+max+"):");
                      }else{
                      acode.setLabel("SMS("+w+"/"+max+"):");
                      }
                      // Under MIDP, shrinking the maximum truncates any longer content already in
                      // the field.
                      acode.setMaxSize(max);
            }
           }
           else if (bl(Now, "csv")){
              	if (t == svtd) {       
                                // Picking a server saves it at once. There is no save command on
                                // this screen.
                                luu.put("Server", svtd.getString(selectedIndex(svtd, null))); server = svtd.getString(selectedIndex(svtd, null)); savePrefs(luu);
                                Now="sms";
                                display.setCurrent(inputForm);
                }
          }
    }
    /**
     * Prepares the composer for the account remembered in ss without opening an account list. acc
     * is set to null so saveQuota skips this session. The service number picks max and dv; for
     * example, service "7" gives 160 and d7.
     */
    private void loadlast(){
           money="0";
           acc=null;
           magicSMSacc = lastacc;
           magicSMSpass = lastpass;
           service=lastservice;
           rmt=rm;
           nt=lastime;
                    if (bl((service), "1")){
                    max=100;
                    dv=d1;
                    }else if (bl((service), "2")){
                    max=135;
                    dv=d2;
                    }else if (bl((service), "3")){
                    max=130;
                    dv=d3;
                    }else if (bl((service), "4")){
                    max=140;
                    dv=d4;
                    }else if (bl((service), "5")){
                    max=160-magicSMSacc.length();
                    dv=d5;
                    }else if (bl((service), "6")){
                    max=125-magicSMSacc.length();
                    dv=d6;
                    }else if (bl((service), "7")){
                    max=160;
                    dv=d7;
                    }else if (bl((service), "8")){
                    max=143;
                    dv=d8;
                    }
    }
    /**
     * Appends "user/" and "pass/" to the open service's account strings, plus "0/" to its quota
     * and time strings, so all four lists gain exactly one entry. The result is persisted and the
     * list reopened through sv. An empty user or password only raises an alert.
     */
    private void saveNewAccount(){
        if ((input.size()==0)|(acode.size()==0)){
          errorMessage("Please type username and password");
        }else{
               String a=(input.getString())+"/";
               String b=(acode.getString())+"/";
               if (bl((service),"1")){
                vn=vn+a;vnp=vnp+b;
                r1=r1+"0"+"/";t1=t1+"0"+"/";
                lac.put("vn",vn);lac.put("vnp",vnp);
                slast.put("r1", r1);slast.put("t1", t1);
                sv(1);
               }else if (bl((service),"2")){
                mb=mb+a;mbp=mbp+b;
                r2=r2+"0"+"/";t2=t2+"0"+"/";
                lac.put("mb",mb);lac.put("mbp",mbp);
                slast.put("r2", r2);slast.put("t2", t2);
                sv(2);
               }else if (bl((service),"3")){
                dl=dl+a;dlp=dlp+b;
                r3=r3+"0"+"/";t3=t3+"0"+"/";
                lac.put("dl",dl);lac.put("dlp",dlp);
                slast.put("r3", r3);slast.put("t3", t3);
                sv(3);
               }else if (bl((service),"4")){
                lf=lf+a;lfp=lfp+b;
                r4=r4+"0"+"/";t4=t4+"0"+"/";
                lac.put("lf",lf);lac.put("lfp",lfp);
                slast.put("r4", r4);slast.put("t4", t4);
                sv(4);
               }else if (bl((service),"5")){
                al=al+a;alp=alp+b;
                r5=r5+"0"+"/";t5=t5+"0"+"/";
                lac.put("al",al);lac.put("alp",alp);
                slast.put("r5", r5);slast.put("t5", t5);
                sv(5);
               }else if (bl((service),"6")){
                svn=svn+a;svnp=svnp+b;
                r6=r6+"0"+"/";t6=t6+"0"+"/";
                lac.put("svn",svn);lac.put("svnp",svnp);
                slast.put("r6", r6);slast.put("t6", t6);
                sv(6);
               }else if (bl((service),"7")){
                vt=vt+a;vtp=vtp+b;
                r7=r7+"0"+"/";t7=t7+"0"+"/";
                lac.put("vt",vt);lac.put("vtp",vtp);
                slast.put("r7", r7);slast.put("t7", t7);
                sv(7);
               }else if (bl((service),"8")){
                gq=gq+a;gqp=gqp+b;
                r8=r8+"0"+"/";t8=t8+"0"+"/";
                lac.put("gq",gq);lac.put("gqp",gqp);
                slast.put("r8", r8);slast.put("t8", t8);
                sv(8);
               }
        savePrefs(lac);
        savePrefs(slast);
       }
}   
    /**
     * Blanks the selected username, then rebuilds all four strings while skipping entries with an
     * empty name, which removes the account along with its password, quota and time. For example,
     * la [a,b,c] with index 1 selected becomes "a/c/". delac is offered only when the list has
     * entries.
     */
    private void deleteAccount(){
               dmp="";
               tmp="";
               rmp="";
               ts="";
               int w=selectedIndex(null,acc);
               la[w]="";
               for(int i=0;i<=(acc.size()-1);i++){
               if(la[i].length()!=0){
               dmp=dmp+la[i]+'/';
               tmp=tmp+lp[i]+'/';
               rmp=rmp+lr[i]+'/';
               ts=ts+lt[i]+'/';
               }
               };
               if (bl((service),"1")){
                vn=dmp;vnp=tmp;
                r1=rmp; t1=ts;
                lac.put("vn",vn);lac.put("vnp",vnp);
                slast.put("r1", r1);slast.put("t1", t1);
                sv(1);
               }else if (bl((service),"2")){
                mb=dmp;mbp=tmp;
                r2=rmp; t2=ts;
                lac.put("mb",mb);lac.put("mbp",mbp);
                slast.put("r2", r2);slast.put("t2", t2);
                sv(2);
               }else if (bl((service),"3")){
                dl=dmp;dlp=tmp;
                r3=rmp; t3=ts;
                lac.put("dl",dl);lac.put("dlp",dlp);
                slast.put("r3", r3);slast.put("t3", t3);
                sv(3);
               }else if (bl((service),"4")){
                lf=dmp;lfp=tmp;
                r4=rmp; t4=ts;
                lac.put("lf",lf);lac.put("lfp",lfp);
                slast.put("r4", r4);slast.put("t4", t4);
                sv(4);
               }else if (bl((service),"5")){
                al=dmp;alp=tmp;
                r5=rmp; t5=ts;
                lac.put("al",al);lac.put("alp",alp);
                slast.put("r5", r5);slast.put("t5", t5);
                sv(5);
               }else if (bl((service),"6")){
                svn=dmp;svnp=tmp;
                r6=rmp; t6=ts;
                lac.put("svn",svn);lac.put("svnp",svnp);
                slast.put("r6", r6);slast.put("t6", t6);
                sv(6);
               }else if (bl((service),"7")){
                vt=dmp;vtp=tmp;
                r7=rmp; t7=ts;
                lac.put("vt",vt);lac.put("vtp",vtp);
                slast.put("r7", r7);slast.put("t7", t7);
                sv(7);
               }else if (bl((service),"8")){
                gq=dmp;gqp=tmp;
                r8=rmp; t8=ts;
                lac.put("gq",gq);lac.put("gqp",gqp);
                slast.put("r8", r8);slast.put("t8", t8);
                sv(8);
               }
        savePrefs(lac);
        savePrefs(slast);
    }
     /**
      * Replaces the selected username and password and rewrites only the account strings. The
      * quota and time lists keep their positions, so they stay aligned with the edited entry.
      */
     private void saveEditedAccount(){
        dmp="";
        tmp="";
        int w=selectedIndex(null,acc);
        if ((input.size()==0)|(acode.size()==0)){
          errorMessage("Please type username and password");
        }else{
        la[w]=input.getString();lp[w]=acode.getString();
        for(int i=0;i<=(acc.size()-1);i++){
               dmp=dmp+la[i]+'/';tmp=tmp+lp[i]+'/';
        };
                if (bl((service),"1")){
                vn=dmp;vnp=tmp;
                lac.put("vn",vn);lac.put("vnp",vnp);
                sv(1);
                }else if (bl((service),"2")){
                mb=dmp;mbp=tmp;
                lac.put("mb",mb);lac.put("mbp",mbp);
                sv(2);
                }else if (bl((service),"3")){
                dl=dmp;dlp=tmp;
                lac.put("dl",dl);lac.put("dlp",dlp);
                sv(3);
                }else if (bl((service),"4")){
                lf=dmp;lfp=tmp;
                lac.put("lf",lf);lac.put("lfp",lfp);
                sv(4);
                }else if (bl((service),"5")){
                al=dmp;alp=tmp;
                lac.put("al",al);lac.put("alp",alp);
                sv(5);
                }else if (bl((service),"6")){
                svn=dmp;svnp=tmp;
                lac.put("svn",svn);lac.put("svnp",svnp);
                sv(6);
                }else if (bl((service),"7")){
                vt=dmp;vtp=tmp;
                lac.put("vt",vt);lac.put("vtp",vtp);
                sv(7);
                }else if (bl((service),"8")){
                gq=dmp;gqp=tmp;
                lac.put("gq",gq);lac.put("gqp",gqp);
                sv(8);
                }
        savePrefs(lac);
    }}
   /**
    * The signature is stored in mPreferences and the main menu is rebuilt.
    */
   private void saveSignature(){
           mPreferences.put("sign", input.getString());
           sign = input.getString();
           savePrefs(mPreferences); mainMenu(); 
   }
    
    /**
     * Reads back the controls built by option() or vc(), depending on Now. The indices must follow
     * the append order in those builders. dk maps index 0 to isbb, 1 to wc, 2 to bt, 3 to c_s, 4
     * to cm, 5 to pm, 6 to ms, 7 to um and 8 to chm. Choosing "VI" (index 0) stores ntv "0". The
     * trailing mainMenu call runs refresh, so a language change takes effect immediately.
     */
    private void saveOptions() {
              if (bl(Now, "option")){
              luu.put("Server", svtd.getString(selectedIndex(svtd, null))); server = svtd.getString(selectedIndex(svtd, null));
              if (tv.isSelected(0)) {ntv = "0";}else{ntv = "1";}
              luu.put("ntv",ntv);
              if (dk.isSelected(0)) {isbb = "1";}else{isbb = "0";}
              luu.put("isbb",isbb);
              if (dk.isSelected(1)) {wc = "1";}else{wc = "0";}
              luu.put("wc",wc);
              if (dk.isSelected(2)) {bt = "1";}else{bt = "0";}
              luu.put("bt",bt);
              if (dk.isSelected(3)) {c_s = "1";}else{c_s = "0";}
              luu.put("cs",c_s);
              if (dk.isSelected(4)) {cm= "1";}else{cm = "0";}
              luu.put("cm",cm);
              if (dk.isSelected(5)) {pm = "1";}else{pm = "0";}
              luu.put("pm",pm);
              if (dk.isSelected(6)) {ms = "1";}else{ms = "0";}
              luu.put("ms",ms);
              if (dk.isSelected(7)) {um = "1";}else{um = "0";}
              luu.put("um",um);
              if (dk.isSelected(8)) {chm = "1";}else{chm = "0";}
              luu.put("ch",chm);
              // Vibrate choices map by position: Off gives "0", 200 ms gives "1", and 500 ms gives
              // "2", matching the values vibrate() tests.
              if (vib.isSelected(0)) {dur = "0";} else if (vib.isSelected(1)) {dur = "1";} else {dur = "2";}
              luu.put("dur",dur);
              // sigt is read even when option() left it off the form; its selection was preset
              // from sig, so the stored value is unchanged in that case.
              if (sigt.isSelected(0)) {sig = "0";} else {sig = "1";}
              luu.put("sig",sig);
              savePrefs(luu);mainMenu(); }
              else if (bl(Now, "vc")){
              if (mn.isSelected(0)) {v0 = "1";} else {v0 = "0";}
              lv.put("v0",v0);
              if (mn.isSelected(1)) {v1 = "1";} else {v1 = "0";}
              lv.put("v1",v1);
              if (mn.isSelected(2)) {v2 = "1";} else {v2 = "0";}
              lv.put("v2",v2);
              if (mn.isSelected(3)) {v3 = "1";} else {v3 = "0";}
              lv.put("v3",v3);
              if (mn.isSelected(4)) {v4 = "1";} else {v4 = "0";}
              lv.put("v4",v4);
              if (mn.isSelected(5)) {v5 = "1";} else {v5 = "0";}
              lv.put("v5",v5);
              if (mn.isSelected(6)) {v6 = "1";} else {v6 = "0";}
              lv.put("v6",v6);
              if (mn.isSelected(7)) {v7 = "1";} else {v7 = "0";}
              lv.put("v7",v7);
              if (mn.isSelected(8)) {v8 = "1";} else {v8 = "0";}
              lv.put("v8",v8);
              s1=sr1.getString();lv.put("s1",s1);
              s2=sr2.getString();lv.put("s2",s2);
              s3=sr3.getString();lv.put("s3",s3);
              s4=sr4.getString();lv.put("s4",s4);
              s5=sr5.getString();lv.put("s5",s5);
              // After saving the advanced settings, Now is set to "option" so the rebuilt settings
              // screen adds its full set of items.
              savePrefs(lv);Now="option";option(); 
         }
    }
    /**
     * Reopens the account list of the current service by matching dv against the service names. At
     * most one name matches, so sv runs once.
     */
    private void saveAllAccounts(){
           if (bl(dv,d1)) sv(1);
           if (bl(dv,d2)) sv(2);
           if (bl(dv,d3)) sv(3);
           if (bl(dv,d4)) sv(4);
           if (bl(dv,d5)) sv(5);
           if (bl(dv,d6)) sv(6);
           if (bl(dv,d7)) sv(7);
           if (bl(dv,d8)) sv(8);
    }
    /**
     * Decides where backCmd goes from Now. The advanced screen returns to settings, and the add or
     * edit form returns to the account list. The composer returns to the account list unless bt is
     * "1", in which case it returns to the main menu. Every other screen (results, used numbers,
     * captcha, last SMS) returns to the composer.
     */
    private void back(){
          if (bl(Now, "vc") ){ Now="option"; option();
          }else if (bl(Now, "edit")|bl(Now, "add")){ saveAllAccounts();
          }else if (bl(Now, "sms")){ if (bl((bt),"0")) {if (bl((money),"1")) commandAction(paid, inputForm); saveAllAccounts();}else{ mainMenu();};
          }else {display.setCurrent(inputForm);Now="sms";}
    }
    /**
     * Formats the local time as zero-padded "HH:MM" followed by unpadded day-month-year. For
     * example, 9 h 5 min on day 3 of month 7 starts "09:05 3-7-". Calendar months count from 0,
     * hence the +1.
     */
    public String currentTime(){
          String s="";
          long hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
          long minute = Calendar.getInstance().get(Calendar.MINUTE);
          if ( hour < 10 ) { s = "0" + hour;}else{ s = "" + hour;}
          if ( minute < 10 ) { s = s + ":0" + minute;}else{ s = s + ":" + minute;}
          s=s+" "+Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                  +"-"+(Calendar.getInstance().get(Calendar.MONTH)+1)
                  +"-"+Calendar.getInstance().get(Calendar.YEAR);
          return s;
       }
          
    /**
     * Builds the composer for the current account. The recipient field accepts phone numbers up to
     * 20 characters, the remaining quota shows as rmt plus " sms", and nt is shown as the time.
     * The free/paid choice is preselected from money. With sig "0" and a non-empty signature, the
     * message field starts with the signature. Each optional command appears only when its option
     * flag is "1". Live counter updates need wc "1", which registers the item listener.
     */
    public void sms(){
         inputForm = new Form(dv+": "+magicSMSacc);
         input  = new TextField("", "", 20, TextField.PHONENUMBER);
         remain = new StringItem("", rmt+" sms");
         statusLabel = new StringItem("",nt);
         smsType = new ChoiceGroup("", ChoiceGroup.POPUP);
         if (bl((ntv),"1")){
         remain.setLabel("You have:");statusLabel.setLabel("Time:");smsType.setLabel("SMS type:");appendChoice(smsType, "Free"); appendChoice(smsType, "Paid");input.setLabel("Recipient:");
         }else{
         remain.setLabel("Ba\u0323n c\u00f3:");statusLabel.setLabel("Th\u01a1\u0300i gian:");smsType.setLabel("Loa\u0323i tin:");appendChoice(smsType, "Mi\u00ea\u0303n ph\u00ed");appendChoice(smsType, "Tra\u0309 ti\u00ea\u0300n");input.setLabel("Ng\u01b0\u01a1\u0300i nh\u00e2\u0323n:");
         }
         if(bl((money), "0")) selectChoice(smsType, 0); else selectChoice(smsType, 1);
         if (bl(sig, "0") && (sign.length()!=0)) {
	     acode = new TextField("SMS("+max+"):",sign, max, TextField.ANY);
         }else{
         acode = new TextField("SMS("+max+"):", "", max, TextField.ANY);
         }
         addFormCommand(inputForm,sendCmd);
         if (bl((chm),"1"))addFormCommand(inputForm,checkCmd);
         if (bl((um),"1"))addFormCommand(inputForm,pCmd);
         if (bl((cm),"1"))addFormCommand(inputForm,clearCmd);
         if (bl(sig, "1") &&  (sign.length()!=0))addFormCommand(inputForm,insertCmd);
         if (bl((c_s),"1"))addFormCommand(inputForm, svch);
         if (bl((pm),"1"))addFormCommand(inputForm, paid);
         addFormCommand(inputForm,backCmd);
         addFormItem(inputForm, input);
         if (bl((ms),"1"))addFormCommand(inputForm, ls);
         if (bl((isbb),"1")){
                 acode.setLabel("");
	         wrm = new StringItem("SMS("+max+"):", "");
                 addFormItem(inputForm, wrm);
         }
         addFormItem(inputForm,acode);
         addFormItem(inputForm, remain);
         addFormItem(inputForm, statusLabel);
         addFormItem(inputForm, smsType);
         if (bl((wc),"1"))inputForm.setItemStateListener(this);
         // Now is set after show, and nothing between those calls reads it.
         show(inputForm);
         Now="sms";
    }
    /**
     * Because show skips a screen that is already current, calling this for each item shows the
     * form once and then only appends.
     */
    private void addFormItem(Form form, Item item){form.append(item);show(form);}
    /**
     * Lists the saved recent numbers and sets Now to "p". Picking one falls into the "p" branch of
     * commandAction, which copies it into the recipient field and returns to the composer.
     */
    public void inputp() {
        usn=new List("List Numbers:",List.IMPLICIT);
         if (p1.length()>1)addListItem(usn,p1);
         if (p2.length()>1)addListItem(usn,p2);
         if (p3.length()>1)addListItem(usn,p3);
         if (p4.length()>1)addListItem(usn,p4);
         if (p5.length()>1)addListItem(usn,p5);
         if (p6.length()>1)addListItem(usn,p6);
         if (p7.length()>1)addListItem(usn,p7);
         if (p8.length()>1)addListItem(usn,p8);
         if (p9.length()>1)addListItem(usn,p9);
         if (p10.length()>1)addListItem(usn,p10);
         addListCommand(usn,backCmd);
         Now="p";
    }
    /**
     * Keeps the ten recent numbers as a move-to-front list. When z equals slot k, slots 0 to k-1
     * shift down one and overwrite k, so nothing is lost. A new number shifts all slots and drops
     * slot 9. For example, [A,B,C,...] with z C becomes [C,A,B,...], while a new D becomes
     * [D,A,B,...] with the old tenth entry gone. All ten slots are then written and saved.
     */
    public void savep(String z){
        String[] x = {  p1, p2, p3, p4, p5, p6, p7, p8, p9, p10  };
        if (bl(z, x[0]))
        {}else
        if (bl(z, x[1]))
        {
            x[1] = x[0];
        }else
        if (bl(z, x[2]))
        {
            x[2] = x[1];
            x[1] = x[0];
        }else
        if (bl(z, x[3]))
        {
            x[3] = x[2];
            x[2] = x[1];
            x[1] = x[0];
        }else
        if (bl(z, x[4]))
        {
            x[4] = x[3];
            x[3] = x[2];
            x[2] = x[1];
            x[1] = x[0];
        }else    
        if (bl(z, x[5]))
        {
           x[5] = x[4];
            x[4] = x[3];
            x[3] = x[2];
            x[2] = x[1];
            x[1] = x[0];
        }else
        if (bl(z, x[6]))
        {
            x[6] = x[5];
            x[5] = x[4];
            x[4] = x[3];
            x[3] = x[2];
            x[2] = x[1];
            x[1] = x[0];
        }else
        if (bl(z, x[7]))
        {
            x[7] = x[6];
            x[6] = x[5];
            x[5] = x[4];
            x[4] = x[3];
            x[3] = x[2];
            x[2] = x[1];
            x[1] = x[0];
        }else
        if (bl(z, x[8]))
        {
            x[8] = x[7];
            x[7] = x[6];
            x[6] = x[5];
            x[5] = x[4];
            x[4] = x[3];
            x[3] = x[2];
            x[2] = x[1];
            x[1] = x[0];
        }else
        {
            x[9] = x[8];
            x[8] = x[7];
            x[7] = x[6];
            x[6] = x[5];
            x[5] = x[4];
            x[4] = x[3];
            x[3] = x[2];
            x[2] = x[1];
            x[1] = x[0];
        }
        x[0] = z;
         mPreferences.put("p10",   x[9]);p10=x[9];
         mPreferences.put("p9",   x[8]);p9=x[8];
         mPreferences.put("p8",   x[7]);p8=x[7];
         mPreferences.put("p7",   x[6]);p7=x[6];
         mPreferences.put("p6",   x[5]);p6=x[5];
         mPreferences.put("p5",   x[4]);p5=x[4];
         mPreferences.put("p4",   x[3]);p4=x[3];
         mPreferences.put("p3",   x[2]);p3=x[2];
         mPreferences.put("p2",   x[1]);p2=x[1];
         mPreferences.put("p1",   x[0]);p1=x[0];
         savePrefs(mPreferences);
    }
 /**
  * Opens the composer for the account chosen in the list. The empty cookie still passes the send
  * check, which rejects only "null" and "0". dc keeps the index for sv to reselect later. Only
  * services 5 and 6 recompute max here because their limit depends on the account name length; for
  * example, "0912" on service 6 gives 121. The other services keep the max set when they were
  * chosen from the main menu.
  */
 public void useacc() {
                     cookie="";                      
                     int w=selectedIndex(null, acc);
                     dc=w;
                     magicSMSacc = la[w] ;
                     magicSMSpass = lp[w];
                     rmt = lr[w];
                     nt = lt[w];
                     if (bl((service), "5")){
                     max =160-magicSMSacc.length();
                     }else if (bl((service), "6")){
                     max =125-magicSMSacc.length();                    
                     }
                     sms();
}
/**
 * Deletes the whole content of the message field; callers then update the counter through
 * itemStateChanged.
 */
private void clearField(){
                     acode.delete(0, acode.size());
}
/**
 * Appends the signature only while the current length is strictly below max minus the signature
 * length. With max 160 and a 10-character signature, text up to 149 characters accepts it.
 */
public void insertsign(){
             if (acode.size()<max-(sign.length()))acode.insert(sign, acode.size());
}
/**
 * Builds the signature editor, with a limit of 100 characters. Now is left unchanged because
 * savesign and BackMenu are matched by identity.
 */
private void editsign() {
                     Form form = new Form("");
                     input = new TextField("",sign,100, TextField.ANY);
                     if (bl((ntv),"1")){
	             form.setTitle("Edit Signature");input.setLabel("Your sign:");
                     }else{
	             form.setTitle("S\u01b0\u0309a ch\u01b0\u0303 k\u00fd");input.setLabel("Ch\u01b0\u0303 k\u00fd:");
                     }
                     addFormCommand(form,BackMenu);
                     addFormCommand(form, savesign);
                     addFormItem(form, input);
}
 
/**
 * Opens the selected account prefilled for editing. The caller sets Now to "edit" so saveCmd
 * reaches saveEditedAccount.
 */
private void edit() {
        Form z = new Form(dv);
        int w = selectedIndex(null, acc);
        input = new TextField("User:", la[w], 30, TextField.URL);
        acode  = new TextField("Pass:",lp[w],30, TextField.PASSWORD);
        addFormCommand(z, backCmd);
        addFormCommand(z, saveCmd);    
        addFormItem(z, input);
        addFormItem(z, acode);
}

private String[] splitList(String content){
                return _split.split('/',content);
}

    /**
     * Loads the service's four lists, sets dv and service, and builds the account list from the
     * usernames. The list is built from the whole la array and its last item is then removed, so
     * it always shows one entry fewer than la holds. Loops bounded by acc.size() therefore never
     * touch la's final element. The previous selection dc is clamped to the list before that
     * removal. money returns to free, and Now "sv" sends a list selection to useacc.
     */
    public void sv(int index) {
        if (index == 1){dv = d1; la=splitList(vn);lp=splitList(vnp);lr=splitList(r1);lt=splitList(t1);service="1";}
        else if (index  == 2){dv = d2; la=splitList(mb);lp=splitList(mbp);lr=splitList(r2);lt=splitList(t2);service="2";}
        else if (index  == 3){dv = d3; la=splitList(dl);lp=splitList(dlp);lr=splitList(r3);lt=splitList(t3);service="3";}
        else if (index  == 4){dv = d4; la=splitList(lf);lp=splitList(lfp);lr=splitList(r4);lt=splitList(t4);service="4";}
        else if (index  == 5){dv = d5; la=splitList(al);lp=splitList(alp);lr=splitList(r5);lt=splitList(t5);service="5";}
        else if (index  == 6){dv = d6; la=splitList(svn);lp=splitList(svnp);lr=splitList(r6);lt=splitList(t6);service="6";}
        else if (index  == 7){dv = d7; la=splitList(vt);lp=splitList(vtp);lr=splitList(r7);lt=splitList(t7);service="7";}
        else if (index  == 8){dv = d8; la=splitList(gq);lp=splitList(gqp);lr=splitList(r8);lt=splitList(t8);service="8";}
        // setSelectedIndex runs before delete, so when dc points past the end, the last item is
        // chosen and is then the one removed.
        acc =new List(dv, List.IMPLICIT, la, null);acc.setSelectedIndex(Math.min(dc, acc.size()-1), true );acc.delete(acc.size()-1);
        addListCommand(acc,AddCmd);
        // Edit and delete need a selected entry, so they appear only when at least one account is
        // listed.
        if (acc.size()>0){addListCommand(acc,editCmd);addListCommand(acc,delac);}
        addListCommand(acc, BackMenu);
        money = "0";
        Now ="sv";
    }
    /**
     * Shows the image held in im with a short text field for the code. sendC sends the code with
     * the previous request data, and backCmd returns to the composer through the final branch of
     * back().
     */
    public void inputcaptcha(){
        vibrate(dr);
	Form form = new Form("Captcha");
        captcha = new TextField("","",10, TextField.ANY);
        if (bl((ntv),"1")){
        captcha.setLabel("Input Captcha:");
        }else{
        captcha.setLabel("Nh\u00e2\u0323p Captcha:");
        }
        addFormItem(form, captcha);
        ImageItem img = new ImageItem(null, im,ImageItem.LAYOUT_CENTER,null);
        addFormItem(form, img);
        addFormCommand(form,backCmd);
        addFormCommand(form, sendC);
        Now="captcha";
        
    }
    private void appendChoice(ChoiceGroup group, String item) {
        group.append(item, null);
    }
    /**
     * Reads the selection from the ChoiceGroup when one is given, otherwise from the List, so
     * callers pass null for the source they do not use.
     */
    private int selectedIndex(ChoiceGroup group, List list) {
        int x;
        if (group != null) {
            x = group.getSelectedIndex();
        } 
         else {
            x = list.getSelectedIndex();
        }
        return x;
    }
    /**
     * String equality with a as the receiver, so a must not be null. A null b returns false for
     * any non-null a.
     */
    public boolean bl(String a,String b) {
        return a.equals(b);
    }
    private void addFormCommand(Form form, Command command) {
        form.addCommand(command);
        form.setCommandListener(this);
        show(form);
    }
    private void addListItem(List list,String item){
    list.append(item, null);
    show(list);
    }
    private void addListCommand(List list,Command command){
        list.addCommand(command);
        list.setCommandListener(this);
        show(list);
    }
    /**
     * Skipping setCurrent for the screen already shown avoids the focus loss described on the
     * shown field.
     */
    private void show(Displayable screen) {
        if (screen != shown) {
            shown = screen;
            display.setCurrent(screen);
        }
    }
    private void selectChoice(ChoiceGroup group, int index) {
        group.setSelectedIndex(index, true);
    }
    
    /**
     * Builds the advanced screen. The mn entries follow the v0 to v8 order used by mainMenu and
     * saveOptions: last account, then d7, d1 to d6, and d8. The five server URL fields feed the
     * server choice list in option().
     */
    public void vc() {
        	Form form = new Form("");
                mn = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
                if (bl((ntv),"1")){
                form.setTitle("Advanced Option"); mn.setLabel("Main Menu");appendChoice(mn, "Last Account");                              
                }else{
                form.setTitle("C\u00e0i \u0111\u0103\u0323t n\u00e2ng cao");mn.setLabel("Main Menu");appendChoice(mn, "T\u00e0i khoa\u0309n cu\u00f4\u0301i");                               
                }
                appendChoice(mn, d7);
                appendChoice(mn, d1);
                appendChoice(mn, d2);
                appendChoice(mn, d3);
                appendChoice(mn, d4);
                appendChoice(mn, d5); 
                appendChoice(mn, d6);
                appendChoice(mn, d8);
                if (bl((v0), "1")) selectChoice(mn, 0);
                if (bl((v1), "1")) selectChoice(mn, 1);
                if (bl((v2), "1")) selectChoice(mn, 2);
                if (bl((v3), "1")) selectChoice(mn, 3);
                if (bl((v4), "1")) selectChoice(mn, 4); 
                if (bl((v5), "1")) selectChoice(mn, 5); 
                if (bl((v6), "1")) selectChoice(mn, 6); 
                if (bl((v7), "1")) selectChoice(mn, 7); 
                if (bl((v8), "1")) selectChoice(mn, 8); 
                sr1 = new TextField("Server 1:",s1,100, TextField.URL);
                sr2 = new TextField("Server 2:",s2,100, TextField.URL);
                sr3 = new TextField("Server 3:",s3,100, TextField.URL);
                sr4 = new TextField("Server 4:",s4,100, TextField.URL);
                sr5 = new TextField("Server 5:",s5,100, TextField.URL);
                addFormItem(form, mn);
                addFormItem(form, sr1);
                addFormItem(form, sr2);
                addFormItem(form, sr3);
                addFormItem(form, sr4);
                addFormItem(form, sr5);
                addFormCommand(form, saveCmd);
        	addFormCommand(form, backCmd);
                Now = "vc";
        }
    /**
     * Builds one form for two purposes, decided by Now, which the caller sets beforehand. "option"
     * shows the full settings with save, while "csv" shows only the server choice, which saves on
     * selection. Any other Now value builds the groups but adds nothing to the form.
     */
    public void option() {
        	Form form = new Form("");
                vib = new ChoiceGroup("",  ChoiceGroup.POPUP);
                sigt = new ChoiceGroup("", ChoiceGroup.POPUP);
                dk = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
                tv = new ChoiceGroup("",  ChoiceGroup.POPUP);
                // Appended before the language branch so that index 0 of dk is the half-QWERTY
                // flag in both languages, as saveOptions expects.
                appendChoice(dk, "1/2 QWERTY"); 
                if (bl((ntv),"1")){
                form.setTitle("Setting");
                tv.setLabel("Language");vib.setLabel("Vibrate Option");sigt.setLabel("Signature");dk.setLabel("Private");
                appendChoice(tv, "VI");appendChoice(tv, "EN");
                appendChoice(vib, "Off");appendChoice(vib, "200(ms)");appendChoice(vib, "500(ms)");
                appendChoice(sigt, "Enable Sign");appendChoice(sigt, "Insert Sign");
                appendChoice(dk, "Words counters");appendChoice(dk, "Back to main menu");appendChoice(dk, "Server menu");appendChoice(dk, "Clear menu");appendChoice(dk, "Paid menu");appendChoice(dk, "Last sms");appendChoice(dk, "Used number");appendChoice(dk, "Check account");
                }else{
	        form.setTitle("C\u00e0i \u0111\u0103\u0323t");
                vib.setLabel("Rung");sigt.setLabel("Ch\u01b0\u0303 k\u00fd");dk.setLabel("C\u00e0i \u0111\u0103\u0323t ri\u00eang");tv.setLabel("Ng\u00f4n ng\u01b0\u0303");
                appendChoice(tv, "VI");appendChoice(tv, "En");
                appendChoice(vib, "T\u0103\u0301t");appendChoice(vib, "200(ms)");appendChoice(vib, "500(ms)");
                appendChoice(sigt, "B\u00e2\u0323t Ch\u01b0\u0303 k\u00fd");appendChoice(sigt, "Ch\u00e8n Ch\u01b0\u0303 k\u00fd");
                appendChoice(dk, "\u00d0\u00ea\u0301m k\u00fd t\u01b0\u0323");appendChoice(dk, "V\u00ea\u0300 menu ch\u00ednh");appendChoice(dk, "Cho\u0323nServer");appendChoice(dk, "X\u00f3a n\u00f4\u0323i dung");appendChoice(dk, "Tra\u0309 ti\u00ea\u0300n");appendChoice(dk, "Tin \u0111\u00e3 g\u01b0\u0309i");appendChoice(dk, "S\u00f4\u0301 \u0111\u00e3 d\u00f9ng");appendChoice(dk, "Ki\u00ea\u0309m tra t\u00e0i khoa\u0309n");
                }
                svtd = new ChoiceGroup("Server:", ChoiceGroup.EXCLUSIVE);
	        appendChoice(svtd, s1);
	        appendChoice(svtd, s2);
                appendChoice(svtd, s3);
	        appendChoice(svtd, s4);
	        appendChoice(svtd, s5);
                // If server matches none of the five URLs, no choice is set here and the group
                // keeps its default selection, which saveOptions would then store.
                if (bl(server, s1)) selectChoice(svtd, 0);
                else if (bl(server, s2)) selectChoice(svtd, 1);
                else if (bl(server, s3)) selectChoice(svtd, 2);
                else if (bl(server, s4)) selectChoice(svtd, 3);
	        else if (bl(server, s5)) selectChoice(svtd, 4);
                if (bl((ntv), "0")) selectChoice(tv, 0);else selectChoice(tv, 1);
                if (bl((dur), "0")) selectChoice(vib, 0); else if (bl((dur), "1")) selectChoice(vib, 1); else selectChoice(vib, 2);
                if (bl((sig), "0")) selectChoice(sigt, 0); else selectChoice(sigt, 1);
                if (bl((isbb), "1")) selectChoice(dk, 0);
                if (bl((wc), "1")) selectChoice(dk, 1);
                if (bl((bt), "1")) selectChoice(dk, 2);
                if (bl((c_s), "1")) selectChoice(dk, 3);
	        if (bl((cm), "1")) selectChoice(dk, 4); 
                if (bl((pm), "1")) selectChoice(dk, 5); 
                if (bl((ms), "1")) selectChoice(dk, 6); 
                if (bl((um), "1")) selectChoice(dk, 7); 
                if (bl((chm), "1")) selectChoice(dk, 8); 
		if (bl(Now, "option")) 
                {
			addFormItem(form, tv);
                        addFormItem(form, vib);
                        // The signature mode choice is shown only once a signature exists.
                        if (sign.length()!=0) {
                            addFormItem(form, sigt);
                        }
			addFormItem(form, dk);
			addFormItem(form, svtd);
			addFormCommand(form, saveCmd);
			addFormCommand(form, vopt);
			addFormCommand(form, BackMenu);
                        Now="option";
                }
            else if (bl(Now, "csv")) 
              {
                addFormItem(form, svtd);
                form.setItemStateListener(this);
                addFormCommand(form, backCmd);
                Now = "csv";
              }
	}
    /**
     * Shows the last saved message. The use command copies it into the message field.
     */
    private void lastsms() {
            Form form = new Form("Last SMS:");
            form.append(lsms);
            addFormCommand(form,ul);
            addFormCommand(form, backCmd);
            Now="p";
	}
    /**
     * Stores the current message as the last SMS, but only when ms is "1".
     */
    private void savesms(){
           if (bl((ms), "1")){
            lsms=acode.getString();
            ss.put("sms",lsms);
            savePrefs(ss);
           } 
	}
    private void about() {
        	Form form = new Form("About");
                form.append(a_img);
	        form.append("TinhTeSMS 1.0\nPhan mem gui tin nhan mien phi qua GPRS/3G duoc phat trien boi cong dong tinhte.vn.\nNhom Tac Gia:");
                form.append("\n+MagicInfo: Tran Minh Khoa -K4 Tin hoc-DH Hung Vuong\n -dev1@mail.example");
                form.append("\n+TinhTeSMS: Le Hoang Nam -K44CCM3-TNUT\n -dev2@mail.example");
                form.append("\n+Code Server: Vo Thanh Binh -user_c -dev3@mail.example");
		form.append("\n+Hostting: Dang Quoc Huy -user_d -dev4@mail.example");
                form.append("\n+Loi cam on: contributor1(code DecaptchaViettel), contributor2(hostting), contributor3 va contributor4(code J2ME)...");
                form.append("\nChuc cac ban vui ve.");
		addFormCommand(form, BackMenu);
	}

	/**
	 * The request runs in a separate FetcherGSMS thread, so the UI thread is not held up. The
	 * thread receives this object to report back.
	 */
	public void getgsms(String baseurl, String datacookie) {
		FetcherGSMS nfg = new FetcherGSMS(baseurl, datacookie,this);
		nfg.start();
	}
    /**
     * Matches named commands by identity first. A command that matches none of them, such as a
     * List selection, is routed by Now instead, so the order of branches matters.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCmd) {
            destroyApp(true);
        }else if (c == vopt) {
            vc();
        }else if (c == BackMenu) {
            mainMenu();
        }else if (c == aboutCmd ) {
            about();
        }else if (c == paid) {
            // Flips the free/paid selection, then reruns itemStateChanged so max and the counter
            // follow.
            if (smsType.isSelected(0)) {selectChoice(smsType, 1); money = "1"; } else {selectChoice(smsType, 0);money = "0";}
            itemStateChanged(smsType);
        }
        else if (c == AddCmd ) {
            add();
            Now="add";
        }
        else if (c == editCmd ) {
        edit();
        Now ="edit";
        }
        else if (c == optCmd) {
            Now ="option";
            option();
        }else if (c == svch) {
            Now ="csv";
            option();
        }
        else if (c == clearCmd) {
            // With sig "0", clearing puts the signature back so the message still starts with it.
            clearField();if (bl(sig, "0") &&  (sign.length()!=0)) acode.insert(sign, acode.size()) ;
            itemStateChanged(acode);
        }else if (c == insertCmd) {
            insertsign();
            itemStateChanged(acode);
        }else if (c == ls) {
            lastsms();
        }else if (c == ul) {
          // The saved message is cut to max-1 characters before use; with max 160, a 200-character
          // message keeps its first 159.
          if (lsms.length()>max) {lsms = lsms.substring (0, (max-1));}
           acode.setString(lsms);itemStateChanged(acode);display.setCurrent(inputForm);Now="sms";
        }else if (c == signCmd) {
            editsign();
        }
        else if (c == delac) {
            deleteAccount();
        }
        else if (c == backCmd) {
            // Leaving the composer keeps messages longer than 20 characters as the last SMS.
            if(bl((ms), "1")&& bl(Now, "sms")&& acode.getString().length()>20) savesms();
            back();
        }else if (c == stopCmd) {
            display.setCurrent(inputForm);
            Now="sms";
        }else if (c == sendC) 
        {
            // The captcha is appended to the data of the previous send or check and the field is
            // emptied. A cookie of "null" or "0" produces the status screen but no request.
            scaptcha=captcha.getString();captcha.setString("");
            if (bl((ntv),"1")) {
            Result("Sending...","Sending Captcha...",0);
            }else{
            Result("\u00d0ang g\u01b0\u0309i...","\u00d0ang g\u01b0\u0309i Captcha...",0);
            }            
            if (!bl((cookie), null)&&!bl((cookie), "null")&&!bl((cookie), "0") )
                {getgsms(server, data+"&captcha="+scaptcha+"&cookies="+cookie);}
        } else if (c == sendCmd)
        {
           if (input.size()>0&&acode.size()>0) {
                recp=input.getString();
                // Username, password, recipient and content are URL-encoded. The service number is
                // a single digit and is sent as is.
                data= "&com=send&service="+service+"&username="+_urlencode.encode(magicSMSacc)+"&password="+_urlencode.encode(magicSMSpass)+"&phone="+_urlencode.encode(recp)+"&content="+_urlencode.encode(acode.getString());
                if (bl((ms), "1"))savesms();
                // The recipient moves to the front of the recent numbers when um is "1".
                if (bl((um), "1"))savep(recp);
                if (bl((ntv),"1")){
                Result("Requesting","Sending to: "+recp+"...",0);
                }else{
                Result("\u00d0ang g\u01b0\u0309i y\u00eau c\u00e2\u0300u...","\u00d0ang g\u01b0\u0309i \u0111\u00ea\u0301n s\u00f4\u0301: "+recp+"...",0);                    
                }
                if (!bl((cookie), null)&&!bl((cookie), "null")&&!bl((cookie), "0") )
                {getgsms(server, data+"&cookies="+cookie);}
            }else{
            errorMessage("Unknow number or SMS is null");
           }
        } else if (c == checkCmd )
        {
                 // Builds a check request with the same credentials as a send, but with no phone
                 // or content.
                 data= "&com=check&service="+service+"&username="+_urlencode.encode(magicSMSacc)+"&password="+_urlencode.encode(magicSMSpass);
                 if (bl((ntv),"1")){
                 Result("Requesting","Checking account...",0);
                 }else{
                 Result("\u00d0ang g\u01b0\u0309i y\u00eau c\u00e2\u0300u...","\u00d0ang ki\u00ea\u0309m tra t\u00e0i khoa\u0309n...",0);
                 }
                if (!bl((cookie), null)&&!bl((cookie), "null")&&!bl((cookie), "0") )
                 {getgsms(server, data+"&cookies="+cookie);}
        }else if (c == saveCmd) {
        // One save command serves three screens, told apart by Now: the new-account form, the edit
        // form, and otherwise the settings screens.
        if(bl(Now, "add")){
            saveNewAccount();
        }else if(bl(Now, "edit")){
            saveEditedAccount();
        }else{
            saveOptions();
        }
        }else if (c == savesign) {
            saveSignature();
        }
        else if(c == pCmd ){
            inputp();}
        else if (bl(Now, "p")){
             input.setString(usn.getString(selectedIndex(null,usn)));
             display.setCurrent(inputForm);Now="sms";
        }else if (bl(Now, "sv")){
             useacc();
        }else if (bl(Now, "Main")){
             // Identifies the chosen entry by its label, since hidden entries shift the indices.
             // For services 5 and 6, max is left for useacc to derive from the account name.
             int i=selectedIndex(null,menu);mdc=i;
             if (bl(menu.getString(i), lastacc+"["+rm+"]")){loadlast();sms();}
             if (bl(menu.getString(i), d7) ){max=160;sv(7);}
             if (bl(menu.getString(i), d1)){max=100;sv(1);}
             if (bl(menu.getString(i), d2)){max=138;sv(2);}
             if (bl(menu.getString(i), d3)){max=130;sv(3);}
             if (bl(menu.getString(i), d4)){max=140;sv(4);}
             if (bl(menu.getString(i), d5)){sv(5);}
             if (bl(menu.getString(i), d6)){sv(6);}
             if (bl(menu.getString(i), d8) ){max=143;sv(8);}
        }
    }
    /**
     * Shows a two-second error alert. Under MIDP, setCurrent with an Alert returns to the current
     * screen when it times out.
     */
    public void errorMessage( String error ) {
            vibrate(dr);
            Alert alert = new Alert( "Error", error, null, AlertType.ERROR );
            alert.setTimeout( 2000 );
            display.setCurrent( alert );
    }

}
