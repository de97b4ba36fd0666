package app.groups;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertController;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.GroupAdapter;
import app.ui.callback.StringCallback;
import app.wlr.WlrTabsFragment;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.setting.SettingActivity;
import dk.dravavia.nfctool.wlr.WlrFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import a.b.k.d;
import a.q.d.k;
import a.q.d.l;
import a.t.a.a.g;

/**
 * Shows the presenter's groups. presenter.view is set once the views are built and cleared in H()
 * before the superclass call.
 */
public class GroupsFragment extends Fragment implements GroupsView {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public Parcelable savedLayoutState;
    public GroupAdapter adapter;
    public final GroupsPresenter presenter = new GroupsPresenter();
    public WeakReference<WlrTabsFragment> hostRef;
    public Drawable[] arrowIcons;

    public void clearGroups() {
        // The size is read before clear(). Read afterwards it would be 0, and the range passed on
        // would be empty.
        final int oldSize = this.adapter.groups.size();
        this.adapter.groups.clear();
        this.adapter.a_4.a(0, oldSize);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Index 0 holds the up arrow and index 1 the down arrow. GroupAdapter receives this array
        // as is.
        this.arrowIcons = new Drawable[2];
        this.arrowIcons[0] =
                g.a(this.y(), R.drawable.ic_arrow_up, this.q().getTheme());
        this.arrowIcons[1] =
                g.a(this.y(), R.drawable.ic_arrow_down, this.q().getTheme());
    }

    @Nullable
    @Override
    public View a(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_groups, container, false);
        this.recyclerView = root.findViewById(R.id.deviceGroupRv);
        this.layoutManager = new LinearLayoutManager(this.q());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.a(new l(this.q(), 1));
        this.recyclerView.setItemAnimator(new k());
        this.recyclerView.setSaveEnabled(true);

        // Set only after the views exist. publishGroups does nothing while view is null.
        this.presenter.view = this;
        return root;
    }

    @Override
    public void a(boolean hidden) {
        // Republishes on every change, shown or hidden. Each publish builds a fresh adapter in
        // showGroups.
        this.presenter.publishGroups();
    }

    @Override
    public void K() {
        super.K();

        this.presenter.publishGroups();
    }

    @Override
    public void showPasswordDialog(StringCallback callback) {
        // The dialog's only button hands the typed text to the callback. The callback decides
        // whether it matches.
        final View passwordInput = View.inflate(this.q(), R.layout.password_input,
                null);
        final EditText passwordEt = passwordInput.findViewById(R.id.devicePasswordEt);

        final d.a_2 dialog = new d.a_2(this.q());

        dialog.a_4.f = dialog.a_4.a.getText(R.string.password_required);
        dialog.a(R.string.password_message);

        dialog.b(R.string.ok, (dialogInterface, i) -> {
            final String enteredPassword = passwordEt.getText().toString();
            callback.onMessage(enteredPassword);
        });

        final d da = dialog.a();

        // The password field becomes the dialog's custom view after the dialog is built but before
        // it is shown.
        AlertController controller = da.d_3;
        controller.h = passwordInput;
        controller.i = 0;
        controller.n = false;

        Window window = da.getWindow();
        if (window != null) {
            // 4 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens with the dialog.
            // getWindow() can be null, hence the check.
            window.setSoftInputMode(4);
        }

        da.show();
    }

    @Override
    public void onGroupSelected(DeviceGroup group) {
        final GroupAdapter adapter = this.adapter;

        // indexOf gives -1 for a group not in the adapter. Tapping the selected group again sets
        // selectedIndex to -1, which deselects it.
        final int index = adapter.groups.indexOf(group);

        final boolean selected = (index == adapter.selectedIndex);

        adapter.selectedIndex = selected ? -1 : index;

        adapter.a_4.b();
    }

    @Override
    public void showMessage(int resId) {
        // Duration 0 is Snackbar.LENGTH_LONG.
        Snackbar.make(this.recyclerView, resId, 0).f();
    }

    @Override
    public void showGroups(List<DeviceGroup> deviceGroups) {
        // Posted to the main looper so the RecyclerView and adapter are only touched on the main
        // thread.
        this.mainHandler.post(() -> {
            // Read once per publish. If it is null, device taps in this adapter are ignored.
            final WlrFragment wlrFragment = hostRef.get().wlrFragment.get();

            this.adapter = new GroupAdapter(this.arrowIcons, deviceGroups,
                    this.hostRef);

            this.adapter.listener = device -> {
                if (wlrFragment != null) {
                    final Intent settingIntent = new Intent(wlrFragment.q(),
                            SettingActivity.class);
                    settingIntent.putExtra("editSetting", device);
                    // Request code 10 tags the result of the setting editor.
                    wlrFragment.a(settingIntent, 10);
                }
            };

            this.adapter.clickListener = this.presenter::openGroup;

            this.recyclerView.a(this.adapter, true);

            // Restore scroll position
            if (this.savedLayoutState != null) {
                this.layoutManager.onRestoreInstanceState(this.savedLayoutState);
            }
        });
    }

    @Override
    public void J() {
        super.J();

        // Save scroll position
        this.savedLayoutState = this.layoutManager.n();
    }

    @Override
    public void H() {
        // Detached before the superclass call so that later presenter callbacks no longer reach
        // this fragment.
        this.presenter.view = null;

        super.H();
    }
}
