package dk.dravavia.nfctool.group;

import app.groups.DeviceGroup;
import dk.dravavia.nfctool.core.View;
import dk.dravavia.nfctool.util.callback.OnPasswordEntered;

import java.util.List;

/**
 * Screen contract used with GroupsPresenter. It covers listing groups, toggling one open, asking
 * for a password, showing an error message resource and clearing held values.
 */
public interface GroupsView extends View {

  void toggleExpandGroup(DeviceGroup group);

  void displayGroups(List<DeviceGroup> groups);

  void showPasswordDialog(OnPasswordEntered callback);

  void displayErrorMessage(int messageId);

  void clearCurrentValues();
}
