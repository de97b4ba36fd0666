package app.ui.callback;

import app.groups.DeviceGroup;

/**
 * Single-method callback that receives one DeviceGroup through onGroup.
 */
public interface GroupCallback {
    void onGroup(DeviceGroup group);
}
