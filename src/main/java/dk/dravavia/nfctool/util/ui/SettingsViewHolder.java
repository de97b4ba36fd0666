/*
 * Holds one setting row: a name with a right-pointing arrow at its end. The name can be set as a
 * plain String or as a Spanned, and the Spanned version keeps any styling spans in the text.
 */
package dk.dravavia.nfctool.util.ui;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import dk.dravavia.nfctool.R;

public class SettingsViewHolder extends RecyclerView.ViewHolder {
    private final TextView settingNameTv;

    public SettingsViewHolder(@NonNull View itemView) {
        super(itemView);

        // The arrow is loaded once for each holder with the item's theme, and it stays in place
        // while the name is bound again.
        VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(itemView.getContext().getResources(), R.drawable.ic_arrow_right, itemView.getContext().getTheme());
        settingNameTv = itemView.findViewById(R.id.fragmentGroupsSettingNameTv);
        settingNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, vectorDrawableCompat, null);
    }

    public void setSettingName(String settingName) {
        settingNameTv.setText(settingName);
    }

    public void setSettingName(Spanned settingName) {
        settingNameTv.setText(settingName);
    }
}
