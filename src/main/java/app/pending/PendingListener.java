package app.pending;

import app.setting.Setting;

import java.util.List;

/** Notified when the pending settings change */
public interface PendingListener {
    /**
     * Receives the store's live list, not a snapshot.
     */
    void onPendingChanged(List<Setting> settings);
}
