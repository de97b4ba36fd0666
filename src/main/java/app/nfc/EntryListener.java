package app.nfc;

import app.setting.Setting;

/**
 * Receives each setting once it is written, together with the write status.
 */
public interface EntryListener {
    /**
     * entry has been written
     * @param entry
     * @param status
     */
    void onEntryWritten(Setting entry, int status);
}
