package dk.dravavia.nfctool.wlr;

import dk.dravavia.nfctool.core.View;
import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.setting.Setting;

/**
 * Screen operations the presenter calls. The int parameters take Android string resource ids.
 */
public interface WlrView extends View {

    void displayErrorMessage(final int stringId);

    void displaySuccessfulReadMessage();

    void displayApproachDialog();

    void dismissMessageDialog();

    void setDevice(Device device);

    void displayProgressDialog(int messageResourceId);

    void dismissProgressDialog();

    void setSettingsToWrite();

    void clearCurrentValues();

    void displayDialog(final int messageId);

    void settingWriteCompleted(Setting setting);
}
