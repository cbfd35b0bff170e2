/*
 * Keeps the high score and three option flags in static fields and persists them as one record in
 * the "FiringShark" record store. The record holds highScore as an int followed by the three
 * booleans, in an order that readFrom and toBytes must keep in step. load returns false when the
 * store is empty or unreadable, leaving the current values; save creates the record on first use
 * and overwrites it afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Settings {
    protected static int highScore;
    protected static boolean soundFxOn;
    protected static boolean vibrationOn;
    protected static boolean autoFireOn;

    protected Settings() {
        // Default high score; constructing Settings after load would overwrite a loaded value.
        highScore = 30000;
    }

    protected static boolean load() {
        try {
            RecordStore store = RecordStore.openRecordStore("FiringShark", true);
            try {
                if (store.getNumRecords() == 0 || !readFrom(store.getRecord(firstRecordId(store)))) {
                    return false;
                }
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }

    protected static void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("FiringShark", true);
            // An empty record is added first so setRecord has an id to overwrite. Store errors are
            // ignored and nothing is saved; the store is closed either way.
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(null, 0, 0);
                }
                byte[] data = toBytes();
                store.setRecord(firstRecordId(store), data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    private static boolean readFrom(byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            // A record shorter than the seven bytes read raises EOFException, an IOException, so
            // load reports failure; fields read before that point keep their new values.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            highScore = stream.readInt();
            soundFxOn = stream.readBoolean();
            vibrationOn = stream.readBoolean();
            autoFireOn = stream.readBoolean();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] toBytes() {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            dataOut.writeInt(highScore);
            dataOut.writeBoolean(soundFxOn);
            dataOut.writeBoolean(vibrationOn);
            dataOut.writeBoolean(autoFireOn);
            return stream.toByteArray();
        } catch (IOException e) {
            // An empty array is stored as a zero-length record, which a later readFrom rejects.
            return new byte[0];
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    private static int firstRecordId(RecordStore store) throws RecordStoreException {
        // Unordered enumeration with no filter; with the single record that save keeps, the id
        // returned is that record's. Destroying the enumeration in finally frees it even when
        // nextRecordId throws.
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        try {
            return enumeration.nextRecordId();
        } finally {
            enumeration.destroy();
        }
    }
}
