/*
 * The display operations the presenter drives. Dialog and message methods take string resource
 * ids, and setSettingsToWrite() is called for each tag before the presenter chooses between
 * writing and reading.
 */
package dk.dravavia.nfctool.wlr;

import app.device.info.DeviceInfo;
import app.setting.Setting;
import dk.dravavia.nfctool.core.View;

public interface WlrView extends View {

    void displayErrorMessage(final int stringId);

    void displaySuccessfulReadMessage();

    void displayApproachDialog();

    void dismissMessageDialog();

    void setDevice(DeviceInfo device);

    void displayProgressDialog(int messageResourceId);

    void dismissProgressDialog();

    void setSettingsToWrite();

    void clearCurrentValues();

    void displayDialog(final int messageId);

    void settingWriteCompleted(Setting setting);
}
