package app.groups;

import static org.junit.Assert.assertEquals;

import app.ui.callback.StringCallback;

import dk.dravavia.fttool.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A restricted group opens only with the tag's password. */
public class GroupsPresenterTest {

    private final List<String> calls = new ArrayList<>();
    private StringCallback dialog;

    private final GroupsView view = new GroupsView() {
        @Override
        public void showGroups(List<DeviceGroup> deviceGroups) {
        }

        @Override
        public void showPasswordDialog(StringCallback callback) {
            calls.add("ask");
            dialog = callback;
        }

        @Override
        public void onGroupSelected(DeviceGroup group) {
            calls.add("open " + group.name);
        }

        @Override
        public void showMessage(int resId) {
            calls.add(resId == R.string.invalid_password ? "invalid" : "other");
        }
    };

    private static DeviceGroup group(String name, AccessLevel access) {
        DeviceGroup g = new DeviceGroup();
        g.name = name;
        g.access = access;
        return g;
    }

    @Test
    public void restrictedGroupAsksForPasswordUntilItMatches() {
        GroupsPresenter presenter = new GroupsPresenter();
        presenter.view = view;
        presenter.correctPassword = "pw12";

        presenter.openGroup(group("General", AccessLevel.ALL));
        assertEquals(0, calls.size());

        DeviceGroup service = group("Service", AccessLevel.RESTRICTED);
        presenter.openGroup(service);
        dialog.onMessage("nope");
        presenter.openGroup(service);
        dialog.onMessage("pw12");
        assertEquals(List.of("ask", "invalid", "ask", "open Service"), calls);
    }
}
