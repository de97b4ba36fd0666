package app.pending;

import app.setting.Setting;

import java.util.ArrayList;
import java.util.List;

/** Pending settings and the listener notified when they change */
public class PendingStore {

    /**
     * Mutable and shared with the adapter through onPendingChanged.
     */
    public final List<Setting> settings = new ArrayList<>();

    /**
     * May be null, and addSetting then skips notification.
     */
    public PendingListener listener;
}
