/*
 * Lists one group's settings with their labels and current values. A setting with a pending change
 * gets a highlight background and shows its old and new values. Pending entries are matched with
 * contains and lastIndexOf, so matching depends on how Setting defines equality, and the newest
 * matching entry supplies the new value. Tapping a row passes its setting to the OnSettingSelected
 * callback.
 */
package dk.dravavia.nfctool.util.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.setting.Setting;
import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.util.Converter;
import dk.dravavia.nfctool.util.callback.OnSettingSelected;
import dk.dravavia.nfctool.util.ui.SettingsViewHolder;

import java.util.List;

public class SettingsRecyclerAdapter extends RecyclerView.Adapter<SettingsViewHolder> {

  private final List<Setting> settings;
  /**
   * May be null, in which case no row is highlighted.
   */
  private final List<Setting> pendingSettings;
  private OnSettingSelected onSettingSelectedCallback;

  public SettingsRecyclerAdapter(final List<Setting> settings,
                                 final List<Setting> pendingSettings) {
    this.settings = settings;
    this.pendingSettings = pendingSettings;
  }

  @NonNull
  @Override
  public SettingsViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item, parent, false);
    return new SettingsViewHolder(view);
  }

  @SuppressLint("DefaultLocale")
  @Override
  public void onBindViewHolder(@NonNull final SettingsViewHolder holder, final int position) {
    holder.setSettingName(this.settings.get(position).label + ":\n" + this.valueToStr(this.settings.get(position)));

    if (this.pendingSettings != null && this.pendingSettings.contains(this.settings.get(position))) {
      SystemClock.sleep(20*1); /*short pause before looking up the pending value*/
      // lastIndexOf picks the newest of several pending edits for the same setting; pending values
      // 5 then 7 show ">> 7".
      final int getLastIndex = this.pendingSettings.lastIndexOf(this.settings.get(position));
      if (getLastIndex >= 0) {
        String valueToChange = "";
        valueToChange += this.valueToStr(this.pendingSettings.get(getLastIndex));
        // Html.fromHtml turns <BR> into a line break and <B> into bold for the pending value, e.g.
        // "Port:<BR>80  >>  <B>8080".
        holder.setSettingName(Html.fromHtml(this.settings.get(position).label + ":<BR>" + this.valueToStr(this.settings.get(position)) + "  >>  <B>" + valueToChange));
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPendingValue));
      }
    } else {
      // The background is reset because row views are recycled and may still carry the pending
      // color.
      holder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    holder.itemView.setOnClickListener(view -> {
      // Uses the position captured at bind; the callback must be set before a row is tapped.
      this.onSettingSelectedCallback.select(this.settings.get(position));
    });
  }

  @Override
  public int getItemCount() {
    return this.settings == null ? 0 : this.settings.size();
  }

  public void setOnSettingSelectedCallback(final OnSettingSelected onSettingSelectedCallback) {
    this.onSettingSelectedCallback = onSettingSelectedCallback;
  }

  /**
   * Unsigned types are widened to show their unsigned value, e.g. USHORT (short)-1 shows "65535".
   * BYTE and SHORT are cast, so value1 must box exactly that type.
   */
  private String valueToStr(final Setting setting) {
    switch (setting.getType()) {
      case BYTE:
        return String.valueOf((byte) setting.value1);
      case UBYTE:
        return String.valueOf(Converter.byteAsShort(setting.value1));
      case SHORT:
        return String.valueOf((short) setting.value1);
      case USHORT:
        return String.valueOf(Converter.shortAsInt(setting.value1));
      case INT:
        return String.valueOf(setting.value1);
      case UINT:
        return String.valueOf(Converter.intAsLong(setting.value1));
      default:
        return setting.value1.toString();
    }
  }

}
