package dk.dravavia.nfctool.util.callback;

import app.setting.Setting;

/**
 * An interface used to indicate when a setting has been selected.
 *
 */
public interface OnSettingSelected {

    /**
     * Invoked when a new {@link Setting} was selected.
     *
     * @param setting The new setting that was selected by the user..
     */
    void select(Setting setting);
}
