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
 * Keeps the settings strings (Globals.settings) in the record store across starts.
 */
public final class Settings {

    private static final String STORE_NAME = "Settings";

    /**
     * Writes the strings of settings, in order, as the one record of the store. A null entry is
     * kept as "".
     */
    public static void store(String[] settings) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(settings.length);
            for (int i = 0; i < settings.length; i++) {
                out.writeUTF(settings[i] == null ? "" : settings[i]);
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
     * Replaces Globals.settings with the strings last stored. With nothing stored, or a store
     * that cannot be read, Globals.settings is left as it is.
     */
    public static void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, false);
            if (store.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            String[] settings = new String[in.readInt()];
            for (int i = 0; i < settings.length; i++) {
                settings[i] = in.readUTF();
            }
            in.close();
            Globals.settings = settings;
        } catch (RecordStoreNotFoundException e) {
            // Nothing stored yet.
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            close(store);
        }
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
