/*
 * Single-method listener that receives one Setting when it is chosen or produced.
 */
package app.ui.callback;

import app.setting.Setting;

public interface SettingCallback {
    void onSetting(Setting setting);
}
