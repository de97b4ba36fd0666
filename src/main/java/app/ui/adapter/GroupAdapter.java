/*
 * Shows one row per device group: the group name with icons[0] drawn at its right end, above a
 * nested list of the group's devices that is driven by a fresh SettingAdapter. Pending settings
 * come from the host fragment through a weak reference, so the adapter does not keep the fragment
 * alive. Taps on a nested setting go to listener, and taps on the group row go to clickListener.
 */
package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.groups.DeviceGroup;
import app.setting.Setting;
import app.ui.callback.SettingCallback;
import app.ui.callback.GroupCallback;
import app.ui.holder.GroupHolder;
import app.wlr.WlrTabsFragment;

import dk.dravavia.fttool.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter {

    public final List<DeviceGroup> groups;
    public final Drawable[] icons;
    public int selectedIndex;
    public SettingCallback listener;
    public GroupCallback clickListener;
    public final WeakReference<WlrTabsFragment> hostRef;

    public GroupAdapter(Drawable[] icons, List<DeviceGroup> groups, WeakReference<WlrTabsFragment> hostRef) {
        this.icons = icons;
        this.groups = groups;
        this.hostRef = hostRef;
        this.selectedIndex = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.group_item, parent, false);

        return new GroupHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final GroupHolder holder = (GroupHolder) viewHolder;
        String name = this.groups.get(position).name;
        holder.nameText.setText(name);
        // icons must hold at least one element, and only the first is used, as the end drawable.
        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                this.icons[0], null);
        holder.settingsList.setVisibility(View.VISIBLE);
        List<Setting> pending;

        final WlrTabsFragment host = this.hostRef != null ? this.hostRef.get() : null;
        if (host != null) {
            pending = host.getPendingSettings();

        } else {
            // With no host, or one already gone, SettingAdapter highlights no pending values.
            pending = null;
        }
        SettingAdapter adapter = new SettingAdapter(this.groups.get(position).devices, pending);
        // The lambda reads listener when a setting is tapped, not at bind time, so it may be
        // assigned after binding but must be non-null by the first tap.
        adapter.listener = setting -> listener.onSetting(setting);
        // Passing true makes the nested list recycle all its current views and rebind them from
        // the new adapter.
        holder.settingsList.swapAdapter(adapter, true);
        // The row click uses the position captured at bind time, and a null clickListener makes
        // the tap do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null)
                clickListener.onGroup(this.groups.get(position));
        });
    }

    @Override
    public int getItemCount() {
        // A null group list yields zero rows instead of failing.
        return this.groups == null ? 0 : this.groups.size();
    }

}
