package dk.dravavia.nfctool.util.callback;

import app.groups.DeviceGroup;

/**
 * An interface used to indicate when a group has been selected.
 *
 */
public interface OnGroupSelected {

    /**
     * Invoked when a new {@link DeviceGroup} was selected.
     *
     * @param group The new group that was selected by the user..
     */
    void select(DeviceGroup group);
}
