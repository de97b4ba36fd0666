/*
 * Lists device groups as expandable rows. At most one group is expanded, and it shows a nested
 * settings list built by SettingsRecyclerAdapter. The expanded state is a single index that
 * toggleExpandGroup flips before rebinding every row. Each bind fetches the pending edits from the
 * tabs fragment so the nested list can highlight values waiting to be written. Clicks on a group
 * or on a nested setting go to the callbacks set by the two setters.
 */
package dk.dravavia.nfctool.util.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.groups.DeviceGroup;
import app.setting.Setting;
import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.util.callback.OnGroupSelected;
import dk.dravavia.nfctool.util.callback.OnSettingSelected;
import dk.dravavia.nfctool.util.ui.GroupViewHolder;
import dk.dravavia.nfctool.wlr.WlrTabsFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class GroupRecyclerAdapter extends RecyclerView.Adapter<GroupViewHolder> {

  /**
   * Index 0 is drawn on the expanded row, index 1 on every other row.
   */
  private final Drawable[] arrowDrawables;
  private final List<DeviceGroup> groups;
  /**
   * Weak, so the adapter does not keep the tabs fragment alive; the reference itself may be null.
   */
  private final WeakReference<WlrTabsFragment> tabsFragmentWeakReference;

  private OnSettingSelected onSettingSelectedCallback;
  private OnGroupSelected onGroupSelectedCallback;
  /**
   * -1 means no group is expanded.
   */
  private int expandedPosition;

  public GroupRecyclerAdapter(final Drawable[] arrowDrawables,
                              final List<DeviceGroup> groups,
                              final WeakReference<WlrTabsFragment> tabsFragmentWeakReference) {
    this.arrowDrawables = arrowDrawables;
    this.groups = groups;
    this.tabsFragmentWeakReference = tabsFragmentWeakReference;
    this.expandedPosition = -1;
  }

  @NonNull
  @Override
  public GroupViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
    return new GroupViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final GroupViewHolder holder, final int position) {
    holder.setGroupName(this.groups.get(position).name);
    // The expanded row shows the up arrow and its settings, the others the down arrow only.
    holder.setArrowImg(this.arrowDrawables[position == this.expandedPosition ? 0 : 1]);
    holder.setSettingsRecyclerVisibility(position == this.expandedPosition ? View.VISIBLE : View.GONE);
    List<Setting> pendingSettings = null;
    // The pending list is fetched from the tabs fragment on every bind, so a rebind shows the
    // current pending edits. A fragment already gone gives no pending list.
    final WlrTabsFragment tabsFragment = null != tabsFragmentWeakReference ? tabsFragmentWeakReference.get() : null;
    if ( null != tabsFragment ) {
      pendingSettings = tabsFragment.getPendingSettings();
    }
    // A new nested adapter is made on every bind, so it reflects the group's current devices and
    // the current pending list.
    final SettingsRecyclerAdapter settingsAdapter = new SettingsRecyclerAdapter(this.groups.get(position).devices, pendingSettings);
    // The lambda reads the field at click time, so the callback may be set after binding but must
    // be set before a setting is tapped.
    settingsAdapter.setOnSettingSelectedCallback(setting -> this.onSettingSelectedCallback.select(setting));
    holder.setSettingsAdapter(settingsAdapter);
    // The position is captured at bind time; the full rebind in toggleExpandGroup keeps it current
    // for that path.
    holder.itemView.setOnClickListener(view -> {
      if (this.onGroupSelectedCallback != null) {
        this.onGroupSelectedCallback.select(this.groups.get(position));
      }
    });
  }

  /**
   * The size is taken before clearing so the removal notice covers every former row; only a
   * reference is kept, so the constructor's list is emptied too.
   */
  public void clear() {
    final int size = this.groups.size();
    this.groups.clear();
    this.notifyItemRangeRemoved(0, size);
  }

  @Override
  public int getItemCount() {
    return this.groups == null ? 0 : this.groups.size();
  }

  public void setOnSettingSelectedCallback(final OnSettingSelected onSettingSelectedCallback) {
    this.onSettingSelectedCallback = onSettingSelectedCallback;
  }

  public void setOnGroupSelectedCallback(final OnGroupSelected onGroupSelectedCallback) {
    this.onGroupSelectedCallback = onGroupSelectedCallback;
  }

  /**
   * Tapping the expanded group collapses it, and tapping any other group makes it the only
   * expanded one. A group not in the list gives index -1, which collapses all. A full rebind is
   * used because both the old and the new row change.
   */
  public void toggleExpandGroup(final DeviceGroup group) {
    final int index = this.groups.indexOf(group);
    this.expandedPosition = index == this.expandedPosition ? -1 : index;

    this.notifyDataSetChanged();
  }
}
