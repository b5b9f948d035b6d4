/*
 * Keeps string key/value pairs for one record store name in a Hashtable. The constructor loads
 * every record; get and put touch only the table. save deletes the store's records and then adds
 * one record per pair, so a put that no save follows is lost. Each record holds the key and then
 * the value as two writeUTF strings, and load reads them back in that same order. After a save
 * that completes, the store holds the table's pairs and none of the older records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key/value pairs kept in the record store of the given name, one record a pair. The pairs are
 * loaded when it is opened; put changes them in memory only, until save writes them all back.
 * save is synchronized: the fetcher threads and the app save the same stores.
 */
public class Preferences {

    private String mRecordStoreName;
    /**
     * Key to value, both Strings: filled by load and put, read by get and save.
     */
    private Hashtable mHashtable;

    public Preferences(String recordStoreName) throws RecordStoreException {
        mRecordStoreName = recordStoreName;
        mHashtable = new Hashtable();
        load();
    }

    public String get(String key) {
        return (String) mHashtable.get(key);
    }

    public void put(String key, String value) {
        mHashtable.put(key, value);
    }

    private void load() throws RecordStoreException {
        // Passing true creates the store when it is missing, so a first start loads an empty table
        // instead of failing.
        RecordStore rs = RecordStore.openRecordStore(mRecordStoreName, true);
        try {
            // With no filter or comparator the records come in no set order, so when two records
            // share a key, whichever is read last wins.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                String key = in.readUTF();
                mHashtable.put(key, in.readUTF());
            }
            re.destroy();
        } catch (IOException e) {
            // A record too short or malformed for two readUTF calls comes out as a
            // RecordStoreException, the one checked exception callers already handle.
            throw new RecordStoreException(e.toString());
        } finally {
            // The finally block closes the store even when a read fails, matching the open above.
            rs.closeRecordStore();
        }
    }

    /**
     * Synchronized on this object, so two saves never interleave their delete and add passes; get
     * and put do not take this lock.
     */
    public synchronized void save() throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(mRecordStoreName, true);
        try {
            // Every existing record is deleted before the table is written, so keys removed from
            // memory do not stay on the phone.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            re.destroy();
            Enumeration keys = mHashtable.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                out.writeUTF(key);
                // A Hashtable rejects null values, so get(key) here is never null and writeUTF
                // always gets a value.
                out.writeUTF(get(key));
                byte[] data = bout.toByteArray();
                rs.addRecord(data, 0, data.length);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        } finally {
            rs.closeRecordStore();
        }
    }
}
