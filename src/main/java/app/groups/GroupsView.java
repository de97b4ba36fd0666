/*
 * Calls GroupsPresenter makes on its screen: publish groups, ask a password, select a group, show
 * a message.
 */
package app.groups;

import app.ui.callback.StringCallback;

import java.util.List;

public interface GroupsView {
    void showGroups(List<DeviceGroup> deviceGroups);

    void showPasswordDialog(StringCallback callback);

    void onGroupSelected(DeviceGroup group);

    void showMessage(int resId);
}
