/*
 * Mirrors the third address field into octet 2 and reports the address after each user edit.
 */
package app.ipinput;

import android.text.Editable;
import android.text.TextWatcher;

public class Octet3Watcher implements TextWatcher {
    public final IpSettingFragment owner;

    public Octet3Watcher(IpSettingFragment owner) {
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
        // Programmatic fills set updating, so they neither notify nor move focus.
        if (owner.updating) {
            return;
        }

        owner.octets[2]=s.toString();
        IpSettingFragment.notifyListener(owner);

        // If text was removed, jump back to the previous field
        if (s.length() == 3) {
            // Three characters move focus to the fourth field, with the cursor at the end of its
            // text.
            owner.ipFieldD.requestFocus();
            owner.ipFieldD.setSelection(owner.ipFieldD.getText().length());
        } else if (s.length() == 0) {
            // Emptying the field sends focus back to the second field.
            owner.ipFieldB.requestFocus();
            owner.ipFieldB.setSelection(owner.ipFieldB.getText().length());
        }
    }

}
