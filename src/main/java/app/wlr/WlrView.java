/*
 * Every screen call WlrController makes goes through this interface: status and hints, messages
 * and alerts, resets, showing a read device and marking each written setting.
 */
package app.wlr;

import androidx.annotation.StringRes;

import app.device.info.DeviceInfo;
import app.setting.Setting;

public interface WlrView {

    void clearStatus();

    void showHint(@StringRes int resource);

    void showMessage(@StringRes int resource);

    void resetViews();

    void showAlert(@StringRes int resource);

    void dismissMessageDialog();

    void setSettingsToWrite();

    void displayApproachDialog();

    void settingWriteCompleted(Setting setting);

    void showBlock(DeviceInfo block);

    void displaySuccessfulReadMessage();
}
