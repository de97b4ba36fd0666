/*
 * Callbacks the pending-settings presenter uses to show the queue or clear it.
 */
package dk.dravavia.nfctool.pendingsetting;

import app.setting.Setting;
import dk.dravavia.nfctool.core.View;

import java.util.List;

public interface PendingSettingsView extends View {
    void displayPendingSettings(List<Setting> pendingSettings);
    void clearCurrentValues();
}
