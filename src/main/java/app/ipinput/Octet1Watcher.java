/*
 * Keeps the first address field in sync: after a user edit it stores the text as octet 0, reports
 * the joined address, and moves focus to the second field once three characters are typed.
 */
package app.ipinput;

import android.text.Editable;
import android.text.TextWatcher;

public class Octet1Watcher implements TextWatcher {
    public final IpSettingFragment owner;

    public Octet1Watcher(IpSettingFragment owner) {
        this.owner=owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text set by fillFields is ignored here.
        if (owner.updating) {
            return;
        }

        owner.octets[0]=s.toString();

        IpSettingFragment.notifyListener(owner);
        // Set focus on the next field if max length is reached
        if (s.length() == 3) {
            owner.ipFieldB.requestFocus();
            owner.ipFieldB.setSelection(owner.ipFieldB.getText().length());
        }
    }
}
