/*
 * Shows device groups in a vertical list and passes user actions to a GroupsPresenter that it
 * owns. The presenter is attached in onCreateView and detached in onDestroyView. While it is
 * attached, resume, unhide, setGroups and updateView make it call displayGroups. displayGroups
 * builds a fresh adapter on the main thread and reapplies any scroll position saved in onPause.
 * Tapping a setting opens SettingActivity for a result through the parent WlrFragment. Tapping a
 * group goes to the presenter's access check, which may call back into showPasswordDialog here.
 */
package dk.dravavia.nfctool.group;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.snackbar.Snackbar;

import app.groups.DeviceGroup;
import app.setting.Setting;
import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.setting.SettingActivity;
import dk.dravavia.nfctool.util.adapter.GroupRecyclerAdapter;
import dk.dravavia.nfctool.util.callback.OnPasswordEntered;
import dk.dravavia.nfctool.wlr.WlrFragment;
import dk.dravavia.nfctool.wlr.WlrTabsFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class GroupsFragment extends Fragment implements GroupsView {

  private static final String TAG = "GroupsFragment";
  /**
   * Main-thread handler, so displayGroups and clearCurrentValues can be called from any thread and
   * still change the RecyclerView on the main thread, as Android views require.
   */
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private GroupRecyclerAdapter groupsRecyclerAdapter;
  /**
   * Must be set through setParentFragment before any displayGroups task runs, because that task
   * reads this reference at once.
   */
  private WeakReference<WlrTabsFragment> tabsFragmentWeakReference;
  private RecyclerView groupsRecyclerView;
  private LinearLayoutManager mLayoutManager;
  private Drawable[] arrowDrawables;
  private final GroupsPresenter groupsPresenter = new GroupsPresenter();
  /**
   * Layout manager state captured in onPause. It is null whenever no restore is pending.
   */
  private Parcelable state;

  public void setParentFragment(WlrTabsFragment fragment) {
    tabsFragmentWeakReference = new WeakReference<>(fragment);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_groups, container, false);
    groupsRecyclerView = view.findViewById(R.id.deviceGroupRv);
    mLayoutManager = new LinearLayoutManager(getActivity());
    groupsRecyclerView.setLayoutManager(mLayoutManager);
    groupsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    groupsRecyclerView.setItemAnimator(new DefaultItemAnimator());
    groupsRecyclerView.setSaveEnabled(true);

    // The presenter is attached only after the RecyclerView exists, because displayGroups writes
    // to it.
    groupsPresenter.onViewAttached(this);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // init graphics
    arrowDrawables = new Drawable[] {
            VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_up, getActivity().getTheme()),
            VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_down, getActivity().getTheme())
    };
  }

  @Override
  public void onPause() {
    super.onPause();
    // The position saved here is reapplied after the next adapter swap in displayGroups, which
    // then clears it, so later loads do not return to it.
    state = mLayoutManager.onSaveInstanceState();

  }

  @Override
  public void onResume() {
    super.onResume();
    // Redraws from the presenter's cached list. Nothing happens if no groups have been set yet.
    groupsPresenter.updateView();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Runs on both hide and show. The presenter redraws in either case.
    groupsPresenter.updateView();
  }

  @Override
  public void onDestroyView() {
    // Detaching before super stops later presenter calls from reaching this view as its widgets
    // are torn down.
    groupsPresenter.onViewDetached();
    super.onDestroyView();
  }

  @Override
  public void toggleExpandGroup(DeviceGroup group) {
    groupsRecyclerAdapter.toggleExpandGroup(group);
  }

  /**
   * Update the groups with values from the device
   *
   * @param groups - list of groups
   */
  public void setGroups(List<DeviceGroup> groups, String devicePassword) {
    // Stores the list and password in the presenter, which redraws at once if this view is
    // attached.
    groupsPresenter.setGroups(groups, devicePassword);
  }

  /**
   * Updates the setting for the selected group
   *
   * @param setting the setting to update the groups with
   */
  public void update(Setting setting) {
    // Replaces the matching setting in the cached list in place. No redraw happens here, so a call
    // to updateView is needed to show the change.
    groupsPresenter.update(setting);
  }

  /**
   * Redraw the recyclerview
   */
  public void updateView() {
    groupsPresenter.updateView();
  }

  @Override
  public void displayGroups(List<DeviceGroup> groups) {
    uiHandler.post(() -> {
      // Read when the posted task runs and captured for the settings callback. That callback does
      // nothing if the WlrFragment is already gone.
      WlrFragment fragment = tabsFragmentWeakReference.get().fetchParentFragment().get();

      // Each call builds a new adapter from the given list and the two arrow drawables.
      groupsRecyclerAdapter = new GroupRecyclerAdapter(arrowDrawables, groups, tabsFragmentWeakReference);
      groupsRecyclerAdapter.setOnSettingSelectedCallback(setting -> {
        if (fragment != null) {
          // The result goes to the WlrFragment, not to this fragment. The tapped setting travels
          // in the "editSetting" extra with request code 10.
          fragment.startActivityForResult(new Intent(getActivity(), SettingActivity.class).putExtra("editSetting", setting), 10);
        }
      });
      // Group taps go through the presenter, which decides whether a password is needed before the
      // group toggles.
      groupsRecyclerAdapter.setOnGroupSelectedCallback(groupsPresenter::groupSelected);
      // Passing true removes and recycles the old adapter's views instead of reusing them for the
      // new adapter.
      groupsRecyclerView.swapAdapter(groupsRecyclerAdapter, true);
      if (state != null) {
        // Restored after the swap so the saved position applies to the new content. The state is
        // then cleared so it is used only once.
        mLayoutManager.onRestoreInstanceState(state);
        state = null;
      }
    });
  }

  @Override
  public void showPasswordDialog(OnPasswordEntered callback) {
    View view = View.inflate(getActivity(), R.layout.password_input, null);
    EditText editText = view.findViewById(R.id.devicePasswordEt);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.password_required);
    builder.setMessage(R.string.password_message);
    // Only the OK button calls back, with the text as typed, which may be empty. Dismissing the
    // dialog any other way calls nothing.
    builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> callback.entered(editText.getText().toString()));
    AlertDialog dialog = builder.create();
    dialog.setView(view);
    if (dialog.getWindow() != null) {
      // Opens the soft keyboard with the dialog. getWindow can return null, hence the check.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    dialog.show();
  }

  @Override
  public void displayErrorMessage(int messageId) {
    Snackbar.make(groupsRecyclerView, messageId, Snackbar.LENGTH_LONG).show();
  }

  @Override
  public void clearCurrentValues() {
    // Passwords are dropped first, so the next tap on a group whose access is not ALL asks for a
    // password again.
    groupsPresenter.clearPasswords();

    if (groupsRecyclerAdapter != null) {
      // Skipped when no groups have ever been shown. Otherwise the clear is posted to the main
      // thread.
      uiHandler.post(() -> groupsRecyclerAdapter.clear());
    }
  }
}
