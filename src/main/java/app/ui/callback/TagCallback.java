package app.ui.callback;

import app.groups.DeviceGroup;

/**
 * Single-method callback that receives one DeviceGroup through onTagRead.
 */
public interface TagCallback {
    void onTagRead(DeviceGroup group);
}
