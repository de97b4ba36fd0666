/*
 * Holds a group row's views: a name text with an up arrow at its right end, and a nested vertical
 * list for the group's settings, set up once when the holder is created.
 */
package app.ui.holder;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import dk.dravavia.fttool.R;

public class GroupHolder extends RecyclerView.ViewHolder {

    public final TextView nameText;
    public final RecyclerView settingsList;

    public GroupHolder(View itemView) {
        super(itemView);
        Resources resources = itemView.getContext().getResources();
        // The vector is inflated with the item's theme so that theme attributes inside the
        // drawable resolve.
        VectorDrawableCompat upIcon = VectorDrawableCompat.create(resources,
                R.drawable.ic_arrow_up, itemView.getContext().getTheme());
        nameText = itemView.findViewById(R.id.groupNameTv);
        // The slots are left, top, right and bottom, so the arrow sits after the text at its
        // intrinsic size.
        nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, upIcon, null);
        settingsList = itemView.findViewById(R.id.groupSettingsRv);
        // Fixed size tells RecyclerView that adapter changes do not change the list's own size, so
        // it can skip re-measuring for them.
        settingsList.setHasFixedSize(true);
        settingsList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        settingsList.setSaveEnabled(true);
    }
}
