/*
 * Edits one float setting within a minimum, a maximum and a step size. Each edit of the text field
 * is checked, with valid values reported to a ValueChangeListener and invalid ones to an
 * InvalidValueListener. Name, value, unit, limits, step and read-only flag must be set through the
 * FloatSubView setters before onCreateView, which copies them into the layout; unit must not be
 * null by then. A typed value is accepted only if it is in range, lies a whole number of steps
 * from the minimum, and has no more decimals than the step size. reset rewrites the field with
 * blockTextWatcher raised, so the programmatic text triggers no check.
 */
package dk.dravavia.nfctool.floatsetting;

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
import dk.dravavia.nfctool.setting.Unit;
import dk.dravavia.nfctool.util.callback.InvalidValueListener;
import dk.dravavia.nfctool.util.callback.ValueChangeListener;

public class FloatFragment extends Fragment implements FloatSubView, TextWatcher {
    private String settingName;
    /**
     * Set only by setValue and reset; values typed by the user are passed to the listener but not
     * stored here.
     */
    private float currentValue;
    private float maxValue;
    private float minValue;
    private float stepSize;
    private Unit unit;
    private boolean isReadOnly;
    private TextInputEditText floatSettingTiet;
    private ValueChangeListener valueChangeListener;
    private InvalidValueListener invalidValueListener;

    /**
     * Raised only inside reset, so its setText skips validation and listener calls.
     */
    private boolean blockTextWatcher = false;
    /**
     * Decimal digits of the step size as String.valueOf prints it, e.g. a step of 0.25 gives 2 and
     * 5.0 gives 1; it caps typed decimals and sets the scale used in isInputCorrect.
     */
    private int decimalPlaces;

    public FloatFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_float_setting, container, false);

        TextView unitsTv = view.findViewById(R.id.unitsTv);
        unitsTv.setText(unit.toString());

        TextView settingNameTv = view.findViewById(R.id.settingNameTv);
        settingNameTv.setText(settingName);

        TextView minValueTv = view.findViewById(R.id.minValueTv);
        minValueTv.setText(String.valueOf(minValue));

        TextView maxValueTv = view.findViewById(R.id.maxValueTv);
        maxValueTv.setText(String.valueOf(maxValue));

        TextView stepSizeTv = view.findViewById(R.id.stepSizeTv);
        stepSizeTv.setText(String.valueOf(stepSize));

        floatSettingTiet = view.findViewById(R.id.floatSettingTiet);
        floatSettingTiet.setText(String.valueOf(currentValue));
        // Puts the cursor after the text so typing continues at the end.
        floatSettingTiet.setSelection(floatSettingTiet.getText().length());

        floatSettingTiet.setEnabled(!isReadOnly);
        // Added after the initial setText, so the starting value is neither validated nor
        // reported.
        floatSettingTiet.addTextChangedListener(this);

        return view;
    }

    //
    // Methods required by FloatSubView
    //

    @Override
    public void setName(String name) {
        this.settingName = name;
    }

    @Override
    public void setValue(Object value) {
        // The cast unboxes a Float; an Object of any other type throws ClassCastException.
        currentValue = (float) value;
    }

    @Override
    public void setUnits(Unit unit) {
        this.unit = unit;
    }

    @Override
    public void setMinValue(Object minValue) {
        this.minValue = (float) minValue;
    }

    @Override
    public void setMaxValue(Object maxValue) {
        this.maxValue = (float) maxValue;
    }

    @Override
    public void setStepSize(Object stepSize) {
        this.stepSize = (float) stepSize;
        // Counts the digits after the dot in the printed step, e.g. 0.5 prints as "0.5", giving
        // one decimal place.
        decimalPlaces = String.valueOf(this.stepSize).split("\\.")[1].length();
    }

    @Override
    public void setInvalidValueListener(InvalidValueListener invalidValueListener) {
        this.invalidValueListener = invalidValueListener;
    }

    @Override
    public void reset(Object originalValue) {
        currentValue = (float) originalValue;

        // setText calls afterTextChanged synchronously, so the flag must be raised before it and
        // lowered after, or reset would report the original value as a user change.
        blockTextWatcher = true;
        floatSettingTiet.setText(String.valueOf(currentValue));
        floatSettingTiet.setSelection(floatSettingTiet.getText().length());
        blockTextWatcher = false;
    }

    @Override
    public void isReadOnly(boolean readOnly) {
        this.isReadOnly = readOnly;
    }

    @Override
    public void setValueChangeListener(ValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    //
    // Methods implementing TextWatcher
    //

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Do not check for valid input if textWatcher is blocked
        if (blockTextWatcher) {
            return;
        }

        // Empty or unparsable text, and a scaled step that rounds to 0 in the modulo, both end
        // in displayError.
        try {
            // Decimals are counted from the raw text, so "1.50" counts two places even though it
            // parses to 1.5.
            float value = Float.parseFloat(s.toString());
            String[] parts = s.toString().split("\\.");
            int decimalPlaces = parts.length > 1 ? parts[1].length() : 0;

            // All three checks must pass. Example: with min 0, max 10 and step 0.5, "2.5" is
            // accepted, "2.25" is rejected for two decimals and an off-step value, and "10.5" is
            // rejected as out of range.
            if (isInputValid(value) && isInputCorrect(value) && decimalPlaces <= this.decimalPlaces) {
                // Valid
                if (valueChangeListener != null) valueChangeListener.onValueChanged(value);
                // Clears an earlier error once the text becomes valid again.
                floatSettingTiet.setError(null);
            } else {
                // Invalid
                displayError();
            }
        } catch(NumberFormatException | ArithmeticException e) {
            displayError();
        }
    }

    private void displayError() {
        // Runs on every invalid edit, so the listener hears about each one, not only the first.
        floatSettingTiet.setError(getString(R.string.invalid_input_value));
        // Invalid input entered -> call InvalidValueListener
        if (invalidValueListener != null) invalidValueListener.onInvalidValueEntered();
    }

    private boolean isInputValid(float value) {
        // Both bounds are inclusive.
        return value >= minValue && value <= maxValue;
    }

    // Checks that the value lies a whole number of steps away from minValue,
    // comparing integers scaled by 10^decimalPlaces
    private boolean isInputCorrect(float value) {
        // Example: min 0.2 and step 0.5 give decimalPlaces 1, so value 1.7 gives (17 - 2) % 5 = 0
        // and is accepted, while 1.5 gives (15 - 2) % 5 = 3 and is rejected. Rounding after
        // scaling absorbs float error such as 1.7f being slightly above 1.7.
        return (Math.round(value * Math.pow(10.0, decimalPlaces)) - Math.round(minValue * Math.pow(10.0, decimalPlaces))) % Math.round(stepSize * Math.pow(10.0, decimalPlaces)) == 0;
    }
}
