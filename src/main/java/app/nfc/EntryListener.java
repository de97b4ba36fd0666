package app.nfc;

import app.setting.Setting;

/**
 * Receives each setting as it is read, together with its index.
 */
public interface EntryListener {
    /**
     * entry has been read
     * @param entry
     * @param index
     */
    void onEntryRead(Setting entry, int index);
}
