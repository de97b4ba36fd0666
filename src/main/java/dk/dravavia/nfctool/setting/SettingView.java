/*
 * Screen contract for one setting: it shows the setting's group, switches between normal and save
 * modes, and shows the input widget the presenter chooses.
 */
package dk.dravavia.nfctool.setting;

import dk.dravavia.nfctool.core.View;

public interface SettingView extends View {

    void setGroupNumber(int group);

    void switchToNormalMode();

    void switchToSaveMode();

    void displaySwitch();
    void displaySlider();
    void displayIp();
    void displayIpFqdn();
    void displayTextInput();
    void displayFloatInput();
    void displayNumericTextInput();
}
