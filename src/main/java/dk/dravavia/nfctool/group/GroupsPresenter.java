/*
 * Holds the device's group list and password and decides whether a tapped group may expand. Groups
 * arrive through setGroups and are shown whenever a view is attached. Group taps either toggle at
 * once or open a password dialog. The typed answer is stored in enteredPassword and compared with
 * devicePassword until clearPasswords drops both.
 */
package dk.dravavia.nfctool.group;

import android.util.Log;

import app.groups.AccessLevel;
import app.groups.DeviceGroup;
import app.setting.Setting;
import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.core.Presenter;

import java.util.List;

public class GroupsPresenter implements Presenter<GroupsView> {

  private static final String TAG = GroupsPresenter.class.getName();
  private List<DeviceGroup> groups;
  private GroupsView view;
  private String enteredPassword;
  private String devicePassword;

  @Override
  public void onViewAttached(GroupsView view) {
    this.view = view;
  }

  @Override
  public void onViewDetached() {
    this.view = null;
  }

  public void setGroups(List<DeviceGroup> groups, String devicePassword) {
    this.devicePassword = devicePassword;
    this.groups = groups;
    updateView();
  }

  public void updateView() {
    if (view != null && groups != null) {
      view.displayGroups(groups);
    }
  }

  public void update(Setting setting) {
    // setting.group counts from 1. Group 1 maps to index 0 and group 3 maps to index 2.
    short groupIndex = (short) (setting.group - 1);
    if (groups != null) {
      List<Setting> settings = groups.get(groupIndex).devices;

      for (int i = 0; i < settings.size(); i++) {
        Setting fetched = settings.get(i);

        // Replaces only the first setting with the same key. If no setting matches, the list is
        // left unchanged.
        if (fetched.key == setting.key) {
          settings.set(i, setting);
          break;
        }
      }
    }
  }

  public void clearPasswords() {
    devicePassword = null;
    enteredPassword = null;
  }

  public void groupSelected(DeviceGroup group) {
    // Only groups that fail the access check prompt for a password. Accessible groups are
    // toggled at once.
    if (!hasAccess(group)) {
      view.showPasswordDialog(enteredPassword -> {
        // The answer is kept after the dialog closes. Once it is correct, later groups without ALL
        // access open without a prompt until clearPasswords runs.
        this.enteredPassword = enteredPassword;

        if (hasAccess(group)) {
          view.toggleExpandGroup(group);
        } else {
          view.displayErrorMessage(R.string.invalid_password);
        }
      });
    } else {
      view.toggleExpandGroup(group);
    }
  }

  protected boolean hasAccess(DeviceGroup group) {
    if (group.access == AccessLevel.ALL) {
      Log.i(TAG, "Access granted, access level ALL (" + group.name + ")");
      return true;

    } else if (enteredPassword != null && enteredPassword.equals(devicePassword)) {
      Log.i(TAG, "Access granted, correct password (" + group.name + ")");
      return true;

    }
    Log.i(TAG, "Access denied, incorrect password (" + group.name + ")");
    return false;
  }

  protected String getDevicePassword() {
    return devicePassword;
  }

  protected String getEnteredPassword() {
    return enteredPassword;
  }
}
