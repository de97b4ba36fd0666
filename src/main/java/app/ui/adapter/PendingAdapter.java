/*
 * Lists queued settings, each row showing the label and the value formatted for its type, and lets
 * the user dismiss a row. A dismissal removes that setting from the shared list and notifies
 * listener. clearPendings empties the list at once and logs a custom Answers event with the count
 * when anything was removed.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.setting.Setting;
import app.ui.holder.PendingSettingHolder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.util.Converter;

import java.util.List;

public class PendingAdapter extends RecyclerView.Adapter {

    public final List<Setting> items;
    public PendingSettingHolder.DismissListener listener;

    public PendingAdapter(List<Setting> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.pending_setting_item, parent, false);

        return new PendingSettingHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PendingSettingHolder holder = (PendingSettingHolder) viewHolder;
        Setting item = this.items.get(position);

        holder.nameText.setText(item.label);

        // Starts empty, so a type with no case below shows a blank value.
        String val = "";
        // format the value according to the setting type
        switch (item.getType()) {
            case STRING:
            case IPv4:
                // These types expect value1 to be a String, and any other object makes the cast
                // throw.
                val = (String) item.value1;
                break;
            case UBYTE:
                val = String.valueOf(Converter.byteAsShort(item.value1));
                break;
            case USHORT:
                val = String.valueOf(Converter.shortAsInt(item.value1));
                break;
            case UINT:
                val = String.valueOf(Converter.intAsLong(item.value1));
                break;
            case FLOAT:
                val = String.valueOf(((Float) item.value1).floatValue());
                break;
            case BYTE:
                val = String.valueOf(((Byte) item.value1).byteValue());
                break;
            case SHORT:
                val = String.valueOf(((Short) item.value1).shortValue());
                break;
            case INT: case BOOLEAN:
                val = String.valueOf(item.value1);
                break;
        }
        holder.valueText.setText(val);

        holder.listener = () -> {
            // The position is read when the dismiss fires, not at bind time, so rows shifted by
            // earlier removals still remove the right item.
            int pos = holder.getAdapterPosition();
            // A row already removed, or no longer in this adapter, has no position to remove.
            if (pos == RecyclerView.NO_POSITION) return;
            this.items.remove(pos);
            // listener is not null-checked, so it must be set before any row can be dismissed; it
            // runs after the item leaves the list and before RecyclerView is told.
            this.listener.onDismiss();
            notifyItemRemoved(pos);
        };
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public void clearPendings() {
        // The count is taken before clear so the range notification covers every old row: with
        // three items it logs 3, clears, and reports rows 0 to 2 removed. With none, nothing is
        // logged and an empty range is reported.
        int removed = this.items.size();
        if (removed > 0) {
            Answers.getInstance().logCustom(new CustomEvent("ClearPendings")
                    .putCustomAttribute("Info", "Existing pending settings are cleared!")
                    .putCustomAttribute("Number of cleared settings", removed));
        }
        this.items.clear();
        notifyItemRangeRemoved(0, removed);
    }
}
