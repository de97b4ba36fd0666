/*
 * Holds one row of a grouped list: a group name header with an arrow icon at its end, and a nested
 * vertical list of that group's settings. The binding code fills the row with setGroupName and
 * setSettingsAdapter, and expands or collapses it with setSettingsRecyclerVisibility and
 * setArrowImg. Collapsing only hides the nested list; it is never rebuilt here.
 */
package dk.dravavia.nfctool.util.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.util.adapter.SettingsRecyclerAdapter;

public class GroupViewHolder extends RecyclerView.ViewHolder {
    private final TextView groupNameTv;
    private final RecyclerView settingsRecyclerView;

    public GroupViewHolder(@NonNull View itemView) {
        super(itemView);
        // The up arrow is the starting icon, and setArrowImg later replaces it in the same end
        // position.
        VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(itemView.getContext().getResources(), R.drawable.ic_arrow_up, itemView.getContext().getTheme());
        groupNameTv = itemView.findViewById(R.id.groupNameTv);
        groupNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, vectorDrawableCompat, null);

        settingsRecyclerView = itemView.findViewById(R.id.groupSettingsRv);
        // A fixed size lets the nested list skip measuring itself again each time its adapter
        // contents change.
        settingsRecyclerView.setHasFixedSize(true);
        settingsRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        settingsRecyclerView.setSaveEnabled(true);
    }

    public void setSettingsRecyclerVisibility(int visibility) {
        settingsRecyclerView.setVisibility(visibility);
    }

    public void setSettingsAdapter(SettingsRecyclerAdapter settingsRecyclerAdapter) {
        // Passing true removes and recycles the views of the previous adapter, so rows bound for
        // one group are not reused unchanged under another group's adapter.
        settingsRecyclerView.swapAdapter(settingsRecyclerAdapter, true);
    }

    public void setGroupName(String name) {
        groupNameTv.setText(name);
    }

    public void setArrowImg(Drawable arrowImg) {
        groupNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowImg, null);
    }
}
