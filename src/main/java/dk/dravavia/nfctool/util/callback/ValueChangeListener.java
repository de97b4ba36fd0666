package dk.dravavia.nfctool.util.callback;

/**
 * An interface used to indicate when a setting's value has changed by the user.
 *
 */
public interface ValueChangeListener {

    /**
     * Invoked when a setting's value has been changed.
     *
     * @param newSettingValue The new value of the setting
     */
    void onValueChanged(Object newSettingValue);
}
