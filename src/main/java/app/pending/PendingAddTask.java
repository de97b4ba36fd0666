/*
 * Runnable that appends each setting of every device group in the host's pending block to the
 * fragment's pending list. Each append notifies the store listener. It then shows a snackbar with
 * the count and, when at least one was added, relabels the handle button to dismiss-all.
 */
package app.pending;

import app.groups.DeviceGroup;
import app.setting.Setting;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.fttool.R;

public class PendingAddTask implements Runnable{

    public final PendingFragment fragment;
    public PendingAddTask(PendingFragment fragment){
        this.fragment = fragment;
    }

    @Override public void run() {
        int number = 0;
        // hostRef.get() must be non-null when this runs.
        for (DeviceGroup group : fragment.hostRef.get().pendingBlock.groups) {
            for (Setting setting : group.devices) {
                fragment.addSetting(setting);
                number ++;
            }
        }
        // The count covers every setting passed to addSetting; addSetting adds settings whose key
        // is already present as well.
        Snackbar.make(fragment.list, fragment.getResources().getString(R.string.added_pending_settings)+": "+number, Snackbar.LENGTH_LONG).show();
        if (number > 0)
            fragment.handleButton.setText(R.string.btn_dismiss_all);
    }

}
