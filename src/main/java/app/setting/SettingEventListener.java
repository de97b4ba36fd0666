package app.setting;

/** Listener for setting state events */
public interface SettingEventListener {

    void displaySwitch();

    void displayFloatInput();

    void displayIpFqdn();

    void displayIp();

    void displaySlider();

    void displayNumericTextInput();

    void switchToNormalMode();

    void displayTextInput();

    void switchToSaveMode();

    /**
     * The only callback here that carries an argument, the group number.
     */
    public void setGroupNumber(int group);
}
