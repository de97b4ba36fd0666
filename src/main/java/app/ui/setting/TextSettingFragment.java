package app.ui.setting;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.setting.SettingView;
import app.ui.callback.ObjectCallback;

import com.google.android.material.textfield.TextInputEditText;

import dk.dravavia.fttool.R;

/**
 * Fragment for editing one text setting. setValue must be called before the view is created,
 * because onCreateView reads value.length() and fails on null.
 */
public class TextSettingFragment extends Fragment implements SettingView, TextWatcher {

    public TextInputEditText input;
    public ObjectCallback callback;
    public String name;
    public String value;
    public boolean disabled;
    /**
     * While true, afterTextChanged returns at once. setDefault sets it around its own setText so
     * the written default is not reported back to the callback.
     */
    public boolean suppressEvents = false;
    /**
     * Stays VAL_NONE unless the fragment arguments carry a method; onCreateView reads them.
     */
    public byte validateMethod = ValidateMethod.VAL_NONE.value;

    /**
     * Validation method types
     * */
    public enum ValidateMethod {
        VAL_NONE((byte) 0),
        VAL_IP_FQDN((byte) 1);

        public final byte value;

        ValidateMethod (final byte value) {
            this.value = value;
        }
    }

    /**
     * @param validateMethod VAL_NONE (0) the value can be anything
     *                       VAL_IP_FQDN (1) the value must be valid IP or FQDN address
     */
    public static TextSettingFragment newInstance(byte validateMethod) {
        Bundle args = new Bundle();
        // Kept in the arguments so the method survives re-creation of the fragment; onCreateView
        // reads it back.
        args.putByte("validateMethod", validateMethod);
        TextSettingFragment fragment = new TextSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // This event fires 1st, before afterTextChanged()
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
        // warn when a replacement is typed into a field that is already at its maximum length
        if(count == after) {
            // 49 matches the cursor cap in onCreateView and the FQDN length cap in validate(). The
            // warning fires only when count == after (a same-length replacement) and the field
            // already holds 49 characters.
            if(input.length() == 49) {
                Toast.makeText(getActivity(), "Max length reached.", Toast.LENGTH_LONG).show();
            }
        }
    }

    // This event fires 2nd, after beforeTextChanged()
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        // We don't need it...
    }

    /**
     * Fires directly after value changed.
     * This event is triggered after event onTextChanged().
     * */
    public void afterTextChanged(Editable s) {
        if(this.suppressEvents)
            return;

        // In IP/FQDN mode every text is passed on, even an empty one, and callback is not
        // null-checked here, so setValueChangeListener must have run first.
        if(validateMethod == ValidateMethod.VAL_IP_FQDN.value) {
            this.callback.onResult(s.toString());
            this.validate();
        } else {
            // In other modes empty text is never reported. It marks the field invalid, as does a
            // missing callback.
            if (!TextUtils.isEmpty(s.toString()) && (this.callback != null)) {
                this.callback.onResult(s.toString());
                this.input.setError(null);
            } else {
                this.input.setError(this.getString(R.string.invalid_input_value));
            }
        }
    }

    @Override
    public void setValueChangeListener(ObjectCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_text_setting, container, false);

        TextView tv = view.findViewById(R.id.settingNameTv);
        tv.setText(name);

        input = view.findViewById(R.id.textSettingTied);
        input.setEnabled(!disabled);
        input.setText(value);
        // For example, a 60-character value puts the cursor at 49, while a 10-character value puts
        // it at 10.
        int pos = value.length() <= 49 ? value.length() : 49;          // let the cursor stay at the end, at most at position 49
        input.setSelection(pos);
        // The listener is attached after setText, so the initial value does not reach the
        // callback.
        input.addTextChangedListener(this);

        // Get the validation method from the bundle
        Bundle ftBundle = this.getArguments();
        // No arguments are set when the fragment is built without newInstance; the field default
        // is kept.
        if (ftBundle != null) {
            this.validateMethod = ftBundle.getByte("validateMethod");
        }

        if(this.validateMethod == ValidateMethod.VAL_IP_FQDN.value) {
            input.setHint(R.string.enter_ip_or_fqdn);
            // Shows the status of the initial value before any typing.
            validate();
        }
        return view;
    }

    @Override
    public void setValue(Object value) {
        this.value = (String) value;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setReadOnly(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public void setDefault(Object value) {
        this.value = (String) value;
        // input is only set in onCreateView, so this must not run before the view exists.
        this.suppressEvents = true;
        input.setText(this.value);
        this.suppressEvents = false;
        if(this.validateMethod == ValidateMethod.VAL_IP_FQDN.value) {
            validate();
        }
        int pos = input.getText().length();
        input.setSelection(pos);
    }

    /**
     * The field is marked with a green icon for IPv4 or FQDN, a busy icon for anything else, and
     * no mark when empty. Bounds are set on each icon because setError(text, icon) draws it with
     * its bounds as given.
     */
    public final void validate() {
        String val = input.getText().toString();                                // get the value from the edit text widget

        Drawable error_icon = null;

        // Check if string is IPv4 address and show the corresponding error_icon
        if (val.matches("^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$")) {
            error_icon = getResources().getDrawable(android.R.drawable.presence_online);    // get a green circle drawable icon from android drawables
            if (error_icon != null) {
                error_icon.setBounds(0, 0, error_icon.getIntrinsicWidth(), error_icon.getIntrinsicHeight());  // Set bounds of our icon
            }
            input.setError(this.getString(R.string.entered_ip), error_icon);
        // Check if string is FQDN address and show the corresponding error_icon
        } else if (val.matches("(?=^.{4,49}$)(^((?!-)[a-zA-Z0-9-]{1,46}(?<!-)\\.)+[a-zA-Z]{2,46}$)")) {
            error_icon = getResources().getDrawable(android.R.drawable.presence_online);    // get a green circle drawable icon from android drawables
            if (error_icon != null) {
                error_icon.setBounds(0, 0, error_icon.getIntrinsicWidth(), error_icon.getIntrinsicHeight());  // Set bounds of our icon
            }
            input.setError(this.getString(R.string.entered_fqdn), error_icon);
        // Check if string is empty and clear the error
        } else if((val.isEmpty() || TextUtils.isEmpty(val))) {
            input.setError(null);
        } else {
            error_icon = getResources().getDrawable(android.R.drawable.presence_busy);      // get the busy presence drawable icon from android drawables
            if (error_icon != null) {
                error_icon.setBounds(0, 0, error_icon.getIntrinsicWidth(), error_icon.getIntrinsicHeight());  // Set bounds of our icon
            }
            input.setError(this.getString(R.string.enter_ip_or_fqdn), error_icon);
        }
    }
}
