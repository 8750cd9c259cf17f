package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps the holder's activation state (DisplayState.storedKey, storedPlatform, storedValue,
 * storedCount and settings) in the record store across starts.
 */
public final class Settings {

    private static final String STORE_NAME = "Settings";

    /**
     * Runs on a successful activation: the stored key and platform become this device's key and
     * DisplayState.platform, and they are written, with storedValue, storedCount and the strings of
     * settings, as the one record of the store. A null string is kept as "".
     */
    public static void store(String[] settings) {
        DisplayState.storedKey = ParamStore.getKey();
        DisplayState.storedPlatform = text(DisplayState.platform);
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(DisplayState.storedKey);
            out.writeUTF(DisplayState.storedPlatform);
            out.writeUTF(text(DisplayState.storedValue));
            out.writeUTF(text(DisplayState.storedCount));
            out.writeInt(settings.length);
            for (int i = 0; i < settings.length; i++) {
                out.writeUTF(text(settings[i]));
            }
            out.close();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The store only ever holds this record, and the first record of a store has id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            close(store);
        }
    }

    /**
     * Gives back what store wrote: storedKey, storedPlatform, storedValue, storedCount and
     * settings. With nothing stored, or a store that cannot be read, they keep their demo values.
     */
    public static void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, false);
            if (store.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            String key = in.readUTF();
            String platform = in.readUTF();
            String value = in.readUTF();
            String count = in.readUTF();
            String[] settings = new String[in.readInt()];
            for (int i = 0; i < settings.length; i++) {
                settings[i] = in.readUTF();
            }
            in.close();
            DisplayState.storedKey = key;
            DisplayState.storedPlatform = platform;
            DisplayState.storedValue = value;
            DisplayState.storedCount = count;
            DisplayState.settings = settings;
        } catch (RecordStoreNotFoundException e) {
            // Nothing stored yet.
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            close(store);
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
