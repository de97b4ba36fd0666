/*
 * Shows one boolean setting as a labelled switch and reports user toggles to a
 * ValueChangeListener. Name, value and read-only state are stored in fields and applied when
 * onCreateView builds the view, so they must be set before the view exists; afterwards only reset
 * updates the switch. blockListener keeps resets from being reported as changes.
 */
package dk.dravavia.nfctool.booleansetting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.setting.SettingSubView;
import dk.dravavia.nfctool.util.callback.ValueChangeListener;

public class BooleanFragment extends Fragment implements SettingSubView {

    private Switch settingSwitch;
    private String settingName;
    private boolean isReadOnly;
    private boolean isChecked = false;
    /**
     * True only while reset sets the switch, so the change callback ignores that change.
     */
    private boolean blockListener = false;

    private ValueChangeListener valueChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch, container, false);

        TextView settingNameTv = view.findViewById(R.id.settingNameTv);
        settingNameTv.setText(settingName);

        settingSwitch = view.findViewById(R.id.settingSwitch);
        settingSwitch.setEnabled(!isReadOnly);
        // Set before the listener is attached, so the initial state is not reported.
        settingSwitch.setChecked(isChecked);

        // The lambda's isChecked is the switch's new state, not the field; user toggles do not
        // update the field.
        settingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(valueChangeListener != null && !blockListener) {
                valueChangeListener.onValueChanged(isChecked);
            }
        });

        return view;
    }

    @Override
    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    @Override
    public void setName(String name) {
        settingName = name;
    }

    @Override
    public void setValue(Object value) {
        // Stores only; the switch shows the value at the next onCreateView. A non-Boolean value
        // throws ClassCastException, and null throws NullPointerException.
        isChecked = (boolean) value;
    }

    @Override
    public void reset(Object value) {
        isChecked = (boolean) value;

        if(settingSwitch != null) {
            // The listener is attached by now, so it is blocked while the state is set, and a
            // reset is not reported through onValueChanged.
            blockListener = true;
            settingSwitch.setChecked(isChecked);
            blockListener = false;
        }
    }

    @Override
    public void isReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

}
