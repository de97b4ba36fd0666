/*
 * Edits a dotted address value as four text fields. setValue splits the string into a four-entry
 * octets array, padding missing parts with empty strings. onCreateView creates the fields,
 * attaches one watcher per field and fills them from octets. After a user edit, each watcher
 * copies its field's text into octets and calls notifyListener, which joins the four with dots.
 * The updating flag keeps fillFields' own setText calls out of the watchers' logic.
 */
package app.ipinput;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.setting.SettingView;
import app.ui.callback.ObjectCallback;

import com.google.android.material.textfield.TextInputEditText;

import dk.dravavia.fttool.R;

import java.util.Locale;

public class IpSettingFragment extends Fragment implements SettingView {
    public String label;
    /**
     * Applied to the fields only in onCreateView; a later change leaves existing fields as they
     * are.
     */
    public boolean readOnly;

    public ObjectCallback listener;

    /**
     * Holds exactly four entries once setValue has run; each watcher writes one fixed index.
     */
    public String[] octets;

    /**
     * True only while fillFields sets text, so the watchers skip those programmatic changes.
     */
    public boolean updating = false;

    public TextInputEditText ipFieldA, ipFieldB, ipFieldC, ipFieldD;

    public static void notifyListener(IpSettingFragment owner){
        if(owner.listener!=null){
            final String valA = owner.octets.length > 0 ? owner.octets[0] : "";
            final String valB = owner.octets.length > 1 ? owner.octets[1] : "";
            final String valC = owner.octets.length > 2 ? owner.octets[2] : "";
            final String valD = owner.octets.length > 3 ? owner.octets[3] : "";

            owner.listener.onResult(String.format(Locale.getDefault(),
                    "%s.%s.%s.%s",
                            valA.equals("") ? "0" : valA,
                            valB.equals("") ? "0" : valB,
                            valC.equals("") ? "0" : valC,
                            valD.equals("") ? "0" : valD));
        }

    }

    @Override
    public void setValueChangeListener(ObjectCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setName(String name) {
        this.label = name;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ip_setting, container,
                false);
        final TextView labelTv = root.findViewById(R.id.settingNameTv);

        ipFieldA = root.findViewById(R.id.ipTietA);
        ipFieldA.setEnabled(!this.readOnly);
        ipFieldB = root.findViewById(R.id.ipTietB);
        ipFieldB.setEnabled(!this.readOnly);
        ipFieldC = root.findViewById(R.id.ipTietC);
        ipFieldC.setEnabled(!this.readOnly);
        ipFieldD = root.findViewById(R.id.ipTietD);
        ipFieldD.setEnabled(!this.readOnly);

        ipFieldA.addTextChangedListener(new Octet1Watcher(this));
        ipFieldB.addTextChangedListener(new Octet2Watcher(this));
        ipFieldC.addTextChangedListener(new Octet3Watcher(this));
        ipFieldD.addTextChangedListener(new Octet4Watcher(this));

        // octets must already be set through setValue or setDefault, because fillFields reads its
        // length.
        this.fillFields(this.octets);

        labelTv.setText(this.label);

        return root;
    }

    public final void fillFields(String[] octets) {
        this.updating = true;

        if (octets.length > 0) {
            this.ipFieldA.setText(octets[0]);
        } else {
            this.ipFieldA.setText("");
        }
        if (octets.length > 1) {
            this.ipFieldB.setText(octets[1]);
        } else {
            this.ipFieldB.setText("");
        }
        if (octets.length > 2) {
            this.ipFieldC.setText(octets[2]);
        } else {
            this.ipFieldC.setText("");
        }
        if (octets.length > 3) {
            this.ipFieldD.setText(octets[3]);
        } else {
            this.ipFieldD.setText("");
        }

        this.updating = false;
    }

    @Override
    public void setDefault(Object defaultValue) {
        this.setValue(defaultValue);

        this.fillFields(this.octets);
    }

    @Override
    public void setValue(Object value) {
        String strValue = (String) value;
        // The dot is escaped because split takes a regex. split also drops trailing empty parts,
        // so "10.0." gives two parts, which the checks below pad.
        final String[] octets = strValue.split("\\.");
        this.octets = new String[4];

        if (octets.length > 0) {
            this.octets[0] = octets[0];
        } else {
            this.octets[0] = "";
        }
        if (octets.length > 1) {
            this.octets[1] = octets[1];
        } else {
            this.octets[1] = "";
        }
        if (octets.length > 2) {
            this.octets[2] = octets[2];
        } else {
            this.octets[2] = "";
        }
        if (octets.length > 3) {
            this.octets[3] = octets[3];
        } else {
            this.octets[3] = "";
        }
    }
}
