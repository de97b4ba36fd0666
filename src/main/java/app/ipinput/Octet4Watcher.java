/*
 * Mirrors the last address field into octet 3 and reports the address after each user edit; as the
 * last field, it never moves focus forward.
 */
package app.ipinput;

import android.text.Editable;
import android.text.TextWatcher;

public class Octet4Watcher implements TextWatcher {
    public final IpSettingFragment owner;

    public Octet4Watcher(IpSettingFragment owner) {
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
        // Skips text set by fillFields.
        if (owner.updating) {
            return;
        }

        owner.octets[3]=s.toString();
        IpSettingFragment.notifyListener(owner);
        // If text was removed, jump back to the previous field
        if (s.length() == 0) {
            // Emptying the field sends focus back to the third field, with the cursor at its end.
            owner.ipFieldC.requestFocus();
            owner.ipFieldC.setSelection(owner.ipFieldC.getText().length());
        }
    }

}
