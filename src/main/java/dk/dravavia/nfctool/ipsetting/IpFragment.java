/*
 * Edits an address as four text fields, one per dot-separated part, and reports every edit to a
 * ValueChangeListener. The host configures it through SettingSubView calls before the view is
 * built. onCreateView then finds the fields, applies the read-only flag, attaches one watcher per
 * field and fills the fields from currentIpValues. Each watcher stores its field's text in the
 * shared currentIpValues array, notifies the listener and moves focus forward or back.
 * blockTextWatcher silences the watchers while the code fills the fields itself.
 */
package dk.dravavia.nfctool.ipsetting;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.setting.SettingSubView;
import dk.dravavia.nfctool.util.Converter;
import dk.dravavia.nfctool.util.callback.ValueChangeListener;

public class IpFragment extends Fragment implements SettingSubView {

    private TextInputEditText ipTietA;
    private TextInputEditText ipTietB;
    private TextInputEditText ipTietC;
    private TextInputEditText ipTietD;

    /**
     * Only read in onCreateView, so calling isReadOnly after the view exists does not change the
     * fields.
     */
    private boolean isReadOnly;
    private ValueChangeListener valueChangeListener;
    /**
     * Null until setValue runs; after that it always holds exactly four strings, with "" for a
     * missing part.
     */
    private String[] currentIpValues;
    private String settingName;
    /**
     * True only while setIpValue runs, so that programmatic setText calls are not treated as user
     * edits.
     */
    private boolean blockTextWatcher = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ip_setting, container, false);

        TextView settingNameTv = view.findViewById(R.id.settingNameTv);
        ipTietA = view.findViewById(R.id.ipTietA);
        ipTietA.setEnabled(!isReadOnly);
        ipTietB = view.findViewById(R.id.ipTietB);
        ipTietB.setEnabled(!isReadOnly);
        ipTietC = view.findViewById(R.id.ipTietC);
        ipTietC.setEnabled(!isReadOnly);
        ipTietD = view.findViewById(R.id.ipTietD);
        ipTietD.setEnabled(!isReadOnly);

        ipTietA.addTextChangedListener(ipATextWatcher());
        ipTietB.addTextChangedListener(ipBTextWatcher());
        ipTietC.addTextChangedListener(ipCTextWatcher());
        ipTietD.addTextChangedListener(ipDTextWatcher());

        // setValue must have run before the view is created, because this reads
        // currentIpValues.length. The watchers are already attached at this point, which is why
        // setIpValue raises blockTextWatcher.
        setIpValue(currentIpValues);
        settingNameTv.setText(this.settingName);

        return view;
    }

    @Override
    public void setName(String name) {
        this.settingName = name;
    }

    @Override
    public void setValue(Object value) {
        // The value must be a String or this throws ClassCastException. split drops trailing empty
        // parts, so "10.0." gives ["10","0"] and parts 2 and 3 become "". Parts past the fourth
        // are ignored, as in "1.2.3.4.5".
        String[] ipValues = ((String) value).split("\\.");
        currentIpValues = new String[4];
        if (ipValues.length > 0) currentIpValues[0] = ipValues[0];
        else currentIpValues[0] = "";
        if (ipValues.length > 1) currentIpValues[1] = ipValues[1];
        else currentIpValues[1] = "";
        if (ipValues.length > 2) currentIpValues[2] = ipValues[2];
        else currentIpValues[2] = "";
        if (ipValues.length > 3) currentIpValues[3] = ipValues[3];
        else currentIpValues[3] = "";
    }

    @Override
    public void reset(Object value) {
        setValue(value);
        // Needs the view to exist, since it writes to the fields. The listener is not notified,
        // because the watchers are blocked during the refill.
        setIpValue(currentIpValues);
    }

    @Override
    public void isReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    @Override
    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * Sends all four parts, serialized by Converter.serializeIp, on every single-field edit.
     */
    private void ipValueChanged() {
        if (valueChangeListener != null)
            valueChangeListener.onValueChanged(Converter.serializeIp(currentIpValues));
    }

    private void setIpValue(String[] ipValues) {
        // setText calls afterTextChanged synchronously. Without this flag, each refill would
        // notify the listener and jump focus between fields.
        blockTextWatcher = true;
        if (ipValues.length > 0) ipTietA.setText(ipValues[0]);
        else ipTietA.setText("");
        if (ipValues.length > 1) ipTietB.setText(ipValues[1]);
        else ipTietB.setText("");
        if (ipValues.length > 2) ipTietC.setText(ipValues[2]);
        else ipTietC.setText("");
        if (ipValues.length > 3) ipTietD.setText(ipValues[3]);
        else ipTietD.setText("");
        blockTextWatcher = false;
    }

    private TextWatcher ipATextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (blockTextWatcher) return;

                currentIpValues[0] = s.toString();
                ipValueChanged();

                // Three characters advances to the next field with the cursor at its end, for
                // example after typing "192".
                if (s.length() == 3) {
                    ipTietB.requestFocus();
                    ipTietB.setSelection(ipTietB.getText().length());
                }
            }
        };
    }

    private TextWatcher ipBTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (blockTextWatcher) return;

                currentIpValues[1] = s.toString();
                ipValueChanged();

                if (s.length() == 3) {
                    ipTietC.requestFocus();
                    ipTietC.setSelection(ipTietC.getText().length());
                } else if (s.length() == 0) {
                    ipTietA.requestFocus();
                    ipTietA.setSelection(ipTietA.getText().length());
                }
            }
        };
    }

    private TextWatcher ipCTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (blockTextWatcher) return;

                currentIpValues[2] = s.toString();
                ipValueChanged();

                if (s.length() == 3) {
                    ipTietD.requestFocus();
                    ipTietD.setSelection(ipTietD.getText().length());
                } else if (s.length() == 0) {
                    ipTietB.requestFocus();
                    ipTietB.setSelection(ipTietB.getText().length());
                }
            }
        };
    }

    private TextWatcher ipDTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (blockTextWatcher) return;

                currentIpValues[3] = s.toString();
                ipValueChanged();

                // The last field has no forward move, only the move back when it is emptied.
                if (s.length() == 0) {
                    ipTietC.requestFocus();
                    ipTietC.setSelection(ipTietC.getText().length());
                }
            }
        };
    }
}
