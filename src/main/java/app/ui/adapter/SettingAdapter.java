/*
 * Lists a group's settings as two-line rows, label then value formatted by type. A setting that is
 * also in the pending list shows its current value, then ">>" and the latest pending value in
 * bold, on the pending colour background. Other rows get a transparent background, and row taps
 * are forwarded to listener.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.setting.Setting;
import app.ui.callback.SettingCallback;
import app.ui.holder.GroupSettingHolder;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.util.Converter;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter {

    public final List<Setting> settings;
    public final List<Setting> pending;
    public SettingCallback listener;

    public SettingAdapter(List<Setting> settings, List<Setting> pending) {
        this.settings = settings;
        this.pending = pending;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.setting_item, parent, false);

        return new GroupSettingHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final GroupSettingHolder holder = (GroupSettingHolder) viewHolder;
        String name = this.settings.get(position).label + ":\n" + formatValue(this.settings.get(position));
        holder.nameText.setText(name);

        // contains and lastIndexOf compare entries with Setting's equals method.
        if (this.pending != null && this.pending.contains(this.settings.get(position))) {

            SystemClock.sleep(20);
            // lastIndexOf takes the latest of several queued entries: pending entries for this
            // setting at indices 1 and 4 give index 4.
            int index = this.pending.lastIndexOf(this.settings.get(position));
            if (index >= 0) {
                StringBuilder sb = new StringBuilder("");
                sb.append(formatValue(this.pending.get(index)));
                // For label Port, current 80 and pending 8080 this renders "Port:", a line break,
                // then "80 >>" and a bold 8080. The B tag is left open, so bolding runs to the
                // end.
                Spanned pendingAnnot = Html.fromHtml(this.settings.get(position).label + ":<BR>"
                        + formatValue(this.settings.get(position)) + "  >>  <B>" + sb.toString());
                holder.nameText.setText(pendingAnnot);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(
                        holder.itemView.getContext(),  R.color.colorPendingValue));
            }
        } else {
            // Rows are recycled, so the background is reset here, or a row once shown as pending
            // would keep that colour.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // The click uses the bind-time position, and listener must be non-null when a row is
        // tapped.
        holder.itemView.setOnClickListener(v -> listener.onSetting(this.settings.get(position)));
    }

    /**
     * Unsigned types go through Converter, and BYTE and SHORT are cast before printing. Every
     * other type uses value1's toString, which throws if value1 is null.
     */
    public final String formatValue(Setting setting) {
        String val;
        // format the value according to the setting type
        switch (setting.getType()) {
            case UBYTE:
                val = String.valueOf(Converter.byteAsShort(setting.value1));
                break;
            case USHORT:
                val = String.valueOf(Converter.shortAsInt(setting.value1));
                break;
            case UINT:
                val = String.valueOf(Converter.intAsLong(setting.value1));
                break;
            case BYTE:
                val = String.valueOf(((Byte)setting.value1).byteValue());
                break;
            case SHORT:
                val = String.valueOf(((Short)setting.value1).shortValue());
                break;
            case INT:
                val = String.valueOf(setting.value1);
                break;
            default:
                val = setting.value1.toString();
        }

        return val;
    }

    @Override
    public int getItemCount() {
        // A null settings list yields zero rows.
        return this.settings == null ? 0 : this.settings.size();
    }

}
