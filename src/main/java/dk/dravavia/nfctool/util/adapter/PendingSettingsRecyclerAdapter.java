/*
 * Shows the pending setting changes, each with its label, its new value and a remove control. The
 * adapter edits the list it was given in place, so removals and clear change the caller's list. A
 * removal is reported through the OnRemoveListener before the row animates out. clear also logs an
 * analytics event with the number of dropped settings.
 */
package dk.dravavia.nfctool.util.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import app.setting.Setting;
import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.util.Converter;
import dk.dravavia.nfctool.util.ui.PendingSettingsViewHolder;

import java.util.List;

public class PendingSettingsRecyclerAdapter extends RecyclerView.Adapter<PendingSettingsViewHolder> {

  private final List<Setting> settings;

  private PendingSettingsViewHolder.OnRemoveListener onRemoveListener;

  public PendingSettingsRecyclerAdapter(final List<Setting> settings) {
    this.settings = settings;
  }

  @NonNull
  @Override
  public PendingSettingsViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_setting_item, parent, false);
    return new PendingSettingsViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final PendingSettingsViewHolder holder, final int position) {
    final Setting setting = this.settings.get(position);
    holder.setSettingName(setting.label);
    holder.setNewSettingValue(interpretedValue(setting));
    // The position is read at tap time, not at bind time, so rows shifted by earlier removals
    // still remove the right entry.
    holder.setOnRemoveListener(() -> removePosition(holder.getAdapterPosition()));
  }

  private void removePosition(int position) {
    // A row already removed, e.g. by a second quick tap, has no position and nothing to remove.
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    // setOnRemoveListener must be called before a row is removed; the listener is told after the
    // list entry is gone and before the row animates out.
    this.settings.remove(position);
    onRemoveListener.removed();
    this.notifyItemRemoved(position);
  }

  public void clear() {
    // Taken before clearing so the removal notice covers every former row; an empty list logs no
    // event.
    final int size = this.settings.size();

    if (size > 0) {
      final CustomEvent customEvent = new CustomEvent("ClearPendings");
      customEvent.putCustomAttribute("Info", "Existing pending settings are cleared!");
      customEvent.putCustomAttribute("Number of cleared settings", size);
      Answers.getInstance().logCustom(customEvent);
    }

    this.settings.clear();
    this.notifyItemRangeRemoved(0, size);
  }

  @Override
  public int getItemCount() {
    return this.settings == null ? 0 : this.settings.size();
  }

  public void setOnRemoveListener(final PendingSettingsViewHolder.OnRemoveListener onRemoveListener) {
    this.onRemoveListener = onRemoveListener;
  }

  /**
   * Unsigned types are widened to the next larger signed type, as the settings list shows them.
   */
  private static String interpretedValue(final Setting setting) {
    // For example, a UBYTE holding (byte)0xC8 shows "200", while signed and other types fall to
    // the default and show their own string form.
    switch (setting.getType()) {
      case UBYTE:
        return String.valueOf(Converter.byteAsShort(setting.value1));
      case USHORT:
        return String.valueOf(Converter.shortAsInt(setting.value1));
      case UINT:
        return String.valueOf(Converter.intAsLong(setting.value1));
      default:
        return String.valueOf(setting.value1);
    }
  }

}
