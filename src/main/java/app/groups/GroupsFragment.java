/*
 * Lists GroupsPresenter's device groups in a RecyclerView and serves as that presenter's
 * GroupsView. Resume and visibility changes ask the presenter to publish. showGroups then builds a
 * fresh GroupAdapter on the main thread, sending group taps to presenter.openGroup and setting
 * taps to SettingActivity via the host's WlrFragment. openGroup replies through
 * showPasswordDialog, onGroupSelected or showMessage. The scroll state saved in onPause is
 * reapplied by the next publish.
 */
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
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.setting.Setting;
import app.ui.adapter.GroupAdapter;
import app.ui.callback.StringCallback;
import app.wlr.WlrTabsFragment;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.setting.SettingActivity;
import dk.dravavia.nfctool.wlr.WlrFragment;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows the presenter's groups. presenter.view is set once the views are built and cleared in
 * onDestroyView() before the superclass call.
 */
public class GroupsFragment extends Fragment implements GroupsView {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Filled in onPause, then consumed and nulled by the first showGroups run after it.
     */
    public Parcelable savedLayoutState;
    /**
     * Replaced on each showGroups run and null before the first one; clear checks it because
     * clearGroups dereferences it.
     */
    public GroupAdapter adapter;
    public final GroupsPresenter presenter = new GroupsPresenter();
    /**
     * showGroups calls get() on this reference, so it must be assigned before the first publish.
     */
    public WeakReference<WlrTabsFragment> hostRef;
    /**
     * Index 0 holds the up arrow and 1 the down arrow; every new adapter shares this array.
     */
    public Drawable[] arrowIcons;

    /**
     * Empties the adapter's list in place and reports the removed range. The size is read before
     * clear(), since afterwards it is 0; for 5 rows this reports positions 0 to 4.
     */
    public void clearGroups() {
        final int oldSize = this.adapter.groups.size();
        this.adapter.groups.clear();
        this.adapter.notifyItemRangeRemoved(0, oldSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built with the activity theme so theme attributes in the vectors resolve.
        this.arrowIcons = new Drawable[2];
        this.arrowIcons[0] =
                VectorDrawableCompat.create(this.getResources(), R.drawable.ic_arrow_up, this.requireActivity().getTheme());
        this.arrowIcons[1] =
                VectorDrawableCompat.create(this.getResources(), R.drawable.ic_arrow_down, this.requireActivity().getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_groups, container, false);
        this.recyclerView = root.findViewById(R.id.deviceGroupRv);
        this.layoutManager = new LinearLayoutManager(this.requireActivity());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.requireActivity(), DividerItemDecoration.VERTICAL));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setSaveEnabled(true);

        // Attached only after recyclerView and layoutManager exist, because publishing runs
        // showGroups, which uses both.
        this.presenter.view = this;
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Republishes on hiding as well as on showing; publishGroups does nothing while the
        // presenter has no view or no groups.
        this.presenter.publishGroups();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.presenter.publishGroups();
    }

    @Override
    public void showPasswordDialog(StringCallback callback) {
        final View passwordInput = View.inflate(this.requireActivity(), R.layout.password_input,
                null);
        final EditText passwordEt = passwordInput.findViewById(R.id.devicePasswordEt);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this.requireActivity());

        dialog.setTitle(R.string.password_required);
        dialog.setMessage(R.string.password_message);

        dialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            final String enteredPassword = passwordEt.getText().toString();
            callback.onMessage(enteredPassword);
        });

        final AlertDialog alertDialog = dialog.create();

        alertDialog.setView(passwordInput);

        Window window = alertDialog.getWindow();
        if (window != null) {
            // The keyboard opens with the dialog. getWindow() can be null, hence the check.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        alertDialog.show();
    }

    @Override
    public void onGroupSelected(DeviceGroup group) {
        final GroupAdapter adapter = this.adapter;

        final int index = adapter.groups.indexOf(group);

        final boolean selected = (index == adapter.selectedIndex);

        adapter.selectedIndex = selected ? -1 : index;

        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(int resId) {
        Snackbar.make(this.recyclerView, resId, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showGroups(List<DeviceGroup> deviceGroups) {
        this.mainHandler.post(() -> {
            // Read once per publish. If it is null, setting taps in this adapter are ignored.
            final WlrTabsFragment host = hostRef.get();
            final WlrFragment wlrFragment = host != null ? host.wlrFragment.get() : null;

            this.adapter = new GroupAdapter(this.arrowIcons, deviceGroups,
                    this.hostRef);

            // Request code 10 goes to wlrFragment, so the edited setting returns to that
            // fragment's result handling, not here; with no WlrFragment the tap does nothing.
            this.adapter.listener = setting -> {
                if (wlrFragment != null) {
                    final Intent settingIntent = new Intent(wlrFragment.getActivity(),
                            SettingActivity.class);
                    settingIntent.putExtra("editSetting", setting);
                    wlrFragment.startActivityForResult(settingIntent, 10);
                }
            };

            this.adapter.clickListener = this.presenter::openGroup;

            this.recyclerView.swapAdapter(this.adapter, true);

            // Restore scroll position once, so later publishes keep where the user scrolled
            if (this.savedLayoutState != null) {
                this.layoutManager.onRestoreInstanceState(this.savedLayoutState);
                this.savedLayoutState = null;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save scroll position
        this.savedLayoutState = this.layoutManager.onSaveInstanceState();
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so publishGroups stops reaching this fragment as soon as its views
        // start to be torn down.
        this.presenter.view = null;

        super.onDestroyView();
    }

    /**
     * Forgets the passwords at once; the rows go on the main thread, as they touch views.
     */
    public void clear() {
        // With correctPassword null, canAccess fails for every RESTRICTED group until the
        // presenter gets a correct password again.
        this.presenter.enteredPassword = null;
        this.presenter.correctPassword = null;

        if (this.adapter != null) {
            this.mainHandler.post(this::clearGroups);
        }
    }

    /**
     * Replaces the setting with the same key in its group (groups are 1-based), so the written
     * value shows as the current one.
     */
    public void updateSetting(Setting setting) {
        // Example: setting.group 3 reads index 2, and group 0 or a number above the group count
        // makes get throw. Only the list changes; nothing here refreshes the rows.
        if (this.presenter.groups != null) {
            final List<Setting> settings = this.presenter.groups.get(setting.group - 1).devices;

            for (int i = 0; i < settings.size(); i++) {
                // Only the first setting with a matching key is replaced; with no match the list
                // is unchanged.
                if (settings.get(i).key == setting.key) {
                    settings.set(i, setting);
                    break;
                }
            }
        }
    }
}
