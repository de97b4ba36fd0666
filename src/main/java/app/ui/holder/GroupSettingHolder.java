/*
 * Holds a setting row inside a group, whose name text shows a right arrow at its end.
 */
package app.ui.holder;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import dk.dravavia.fttool.R;

public class GroupSettingHolder extends RecyclerView.ViewHolder {

    public final TextView nameText;

    public GroupSettingHolder(View itemView) {
        super(itemView);
        Resources resources = itemView.getContext().getResources();
        // As in the group row, the theme is passed so that the vector's theme attributes resolve.
        VectorDrawableCompat rightIcon = VectorDrawableCompat.create(resources,
                R.drawable.ic_arrow_right, itemView.getContext().getTheme());
        nameText = itemView.findViewById(R.id.fragmentGroupsSettingNameTv);
        // Slots are left, top, right and bottom, so the arrow is drawn after the name.
        nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
    }
}
