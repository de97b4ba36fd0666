/*
 * Holds a pending-setting row with name and value texts and a dismiss button that first asks for
 * confirmation in a dialog. Only the positive button calls the DismissListener and then shows a
 * short snackbar confirming the dismissal.
 */
package app.ui.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.fttool.R;

public class PendingSettingHolder extends RecyclerView.ViewHolder {

    public interface DismissListener {
        void onDismiss();
    }

    public final TextView nameText;
    public final TextView valueText;

    /**
     * Must be set before the user can confirm a dismissal, because the positive button calls it
     * without a null check.
     */
    public DismissListener listener;

    public PendingSettingHolder(View itemView) {
        super(itemView);

        nameText = itemView.findViewById(R.id.pendingSettingNameTv);
        valueText = itemView.findViewById(R.id.pendingSettingValueTv);

        Button dismiss = itemView.findViewById(R.id.fragmentPendingSettingDismiss);
        dismiss.setOnClickListener(v -> {
            // The dialog is built from the row's own context, taken from nameText.
            AlertDialog.Builder alert = new AlertDialog.Builder(nameText.getContext());
            alert.setMessage(R.string.dismiss_setting);

            alert.setPositiveButton(R.string.dismiss, (dialog, which) -> {
                getAdapterPosition();
                listener.onDismiss();
                // The snackbar is anchored on the row's name view, so it finds its parent from
                // this row.
                Snackbar.make(nameText, R.string.dismiss_setting_success, Snackbar.LENGTH_SHORT)
                        .show();
            });

            // Cancel only closes the dialog, and the listener is not called.
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

            alert.create().show();
        });
    }

}
