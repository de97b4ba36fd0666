package app.groups;

import dk.dravavia.fttool.R;

import java.util.List;

public class GroupsPresenter {
    public List<DeviceGroup> groups;
    public GroupsView view;
    public String enteredPassword, correctPassword;

    /**
     * ALL always passes. RESTRICTED needs a non-null entered password equal to correctPassword, so
     * two nulls still fail.
     */
    public boolean canAccess(DeviceGroup group) {
        if (group.access == AccessLevel.ALL) {
            return true;
        } else {
            return this.enteredPassword != null &&
                    this.enteredPassword.equals(this.correctPassword);
        }
    }

    public void publishGroups() {
        if (this.view != null && this.groups != null) {
            this.view.showGroups(this.groups);
        }
    }

    /**
     * Only a group that fails canAccess prompts; one that passes is selected at once. The entered
     * password is kept, so later RESTRICTED groups pass without asking again.
     */
    public void openGroup(DeviceGroup group) {
        if (!this.canAccess(group)) {
            this.view.showPasswordDialog(enteredPw -> {
                this.enteredPassword = enteredPw;

                if (this.canAccess(group)) {
                    this.view.onGroupSelected(group);
                } else {
                    this.view.showMessage(R.string.invalid_password);
                }
            });
        } else {
            this.view.onGroupSelected(group);
        }
    }
}
