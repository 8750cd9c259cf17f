package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The device key: eight characters made once per installation and kept in the record store.
 */
public final class ParamStore {

    private static final String STORE_NAME = "DeviceKey";
    private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int KEY_LENGTH = 8;

    private static String key;

    /**
     * Returns this device's key. The first call on a new installation makes one and stores it;
     * later calls and later starts return the stored one. If the record store cannot be used,
     * the key made is kept only until the MIDlet ends.
     */
    public static String getKey() {
        if (key != null) {
            return key;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The store only ever holds the key, and the first record of a store has id 1.
            if (store.getNumRecords() > 0) {
                key = new String(store.getRecord(1));
            } else {
                key = makeKey();
                byte[] data = key.getBytes();
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            if (key == null) {
                key = makeKey();
            }
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return key;
    }

    private static String makeKey() {
        Random random = new Random(System.currentTimeMillis());
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < KEY_LENGTH; i++) {
            buffer.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return buffer.toString();
    }
}
