package dk.dravavia.nfctool.util.ui;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.nfctool.R;

/**
 * This ViewHolder class displays a pending setting together with a button to dismiss it.
 * <p>
 * The {@link OnRemoveListener} is notified when the user confirms that the setting should be
 * removed from the pending writes list.
 */
public class PendingSettingsViewHolder extends RecyclerView.ViewHolder {

    private final TextView settingNameTv;
    private final TextView newSettingValueTv;
    /**
     * This must be set before the user confirms a dismissal, because removed() is called without a
     * null check.
     */
    private OnRemoveListener onRemoveListener;

    public PendingSettingsViewHolder(@NonNull View itemView) {
        super(itemView);

        settingNameTv = itemView.findViewById(R.id.pendingSettingNameTv);
        newSettingValueTv = itemView.findViewById(R.id.pendingSettingValueTv);
        Button dismissSettingBtn = itemView.findViewById(R.id.fragmentPendingSettingDismiss);

        // The click handler reads onRemoveListener when it runs, so a listener set when the holder
        // is rebound takes effect.
        dismissSettingBtn.setOnClickListener(clickedDismissButton -> {
            // show alert dialog to confirm that the user wants to dismiss the setting from below
            // dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(settingNameTv.getContext());
            builder.setMessage(R.string.dismiss_setting);
            // Only the positive button removes the item. The snackbar is shown after the listener
            // has run.
            builder.setPositiveButton(R.string.dismiss, (dialog, which) -> {

                Log.i("TAG", "PendingSettingsViewHolder: " + getLayoutPosition() + " / " + getAdapterPosition() + "  ");

                // notify the listener to remove the item from pending writes list
                onRemoveListener.removed();
                Snackbar.make(settingNameTv, R.string.dismiss_setting_success, Snackbar.LENGTH_SHORT).show();
            });
            // Cancel only closes the dialog; the pending list is left unchanged.
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });

    }

    public void setNewSettingValue(String newSettingValue) {
        newSettingValueTv.setText(newSettingValue);
    }

    public void setSettingName(String settingName) {
        settingNameTv.setText(settingName);
    }

    public void setOnRemoveListener(OnRemoveListener onRemoveListener) {
        this.onRemoveListener = onRemoveListener;
    }

    public interface OnRemoveListener {
        void removed();
    }
}
