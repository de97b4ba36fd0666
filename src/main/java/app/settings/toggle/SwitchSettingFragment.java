/*
 * Shows one on/off setting as a named switch. Setters store the name, read-only flag and checked
 * state, which onCreateView applies before it attaches the change listener; user toggles are
 * passed to the value-change listener. setDefault also moves a switch that already exists, with
 * updating raised so that move is not reported.
 */
package app.settings.toggle;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.setting.SettingView;
import app.ui.callback.ObjectCallback;

import dk.dravavia.fttool.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SwitchSettingFragment extends Fragment implements SettingView {
    public String name;
    public boolean readOnly;
    /**
     * Unchecked until setDefault or setValue stores a value.
     */
    public boolean checked = false;
    public Switch switchView;
    public ObjectCallback listener;
    /**
     * True only while setDefault moves the switch; the change listener ignores toggles while it is
     * set.
     */
    public boolean updating = false;

    public SwitchSettingFragment() {
        // Required empty public constructor
    }


    @Override
    public void setValueChangeListener(ObjectCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setName(String text) {
        this.name = text;
    }


    @Override
    public void setDefault(Object value) {
        // Throws on a null or non-Boolean value. Before onCreateView only the field is kept; once
        // the switch exists, it is moved without reporting the change back.
        this.checked = (boolean) value;
        if(this.switchView != null) {
            this.updating = true;
            this.switchView.setChecked(this.checked);
            this.updating = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_switch, container, false);
        ((TextView) view.findViewById(R.id.settingNameTv)).setText(name);
        switchView = view.findViewById(R.id.settingSwitch);
        switchView.setEnabled(!readOnly);
        // Set before the listener is attached, so the initial state is not reported.
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(listener != null && !updating) {
                // The listener receives the new state boxed as a Boolean.
                listener.onResult(isChecked);
            }
        });


        return view;
    }

    @Override
    public void setValue(Object value) {
        // Only stores the state; unlike setDefault, it does not move a switch that already exists.
        this.checked = (boolean) value;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
