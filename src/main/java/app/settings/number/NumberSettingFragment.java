/*
 * Edits one float setting held to a range, a step grid and the step's number of decimals. Setters
 * store the unit, name, bounds, step, read-only flag and value, and onCreateView shows them, fills
 * the edit field, then registers the fragment as its text watcher. Each user edit is parsed and
 * checked; a valid value goes to the value-change listener and clears the field's error, while any
 * other text sets an error and calls the error listener. setDefault rewrites the field with
 * updatingText raised, so the watcher ignores its own change.
 */
package app.settings.number;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.setting.MeasureUnit;
import app.ui.callback.ObjectCallback;
import app.ui.callback.VoidCallback;

import com.google.android.material.textfield.TextInputEditText;

import dk.dravavia.fttool.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class NumberSettingFragment extends Fragment implements NumberSettingView, TextWatcher {

    public MeasureUnit unit;
    public float minValue;
    public float maxValue;
    public float stepSize;
    public String name;
    public boolean readOnly;
    public float value;
    public TextInputEditText valueEdit;
    public ObjectCallback listener;
    public VoidCallback errorListener;

    /**
     * True only while code writes the field itself; afterTextChanged returns at once while it is
     * set.
     */
    public boolean updatingText = false;
    /**
     * Digits after the point in stepSize's text, set by setStepSize; it is the scale isOnStep uses
     * and the most decimals an input may have.
     */
    public int decimals;

    public NumberSettingFragment() {
        // Required empty public constructor
    }


    @Override
    public void setUnit(MeasureUnit unit) {
        this.unit = unit;
    }


    @Override
    public void setErrorListener(VoidCallback errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setValueChangeListener(ObjectCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setMaxValue(Object value) {
        // The Object must be a Float: the unboxing cast throws ClassCastException for other boxed
        // types and NullPointerException for null. The same holds for every setter here that casts
        // to float.
        this.maxValue = (float) value;
    }

    @Override
    public void setName(String text) {
        this.name = text;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void setDefault(Object value) {
        this.value = (float) value;
        // Avoid caught in endless loop of setText and afterTextChanged run.
        this.updatingText = true;
        // Needs onCreateView to have run, since valueEdit is only assigned there.
        this.valueEdit.setText(String.valueOf(this.value));
        // Set it to last char.
        this.valueEdit.setSelection(this.valueEdit.getText().length());
        this.updatingText = false;
    }

    @Override
    public void setMinValue(Object value) {
        this.minValue = (float) value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_float_setting, container, false);
        ((TextView) view.findViewById(R.id.unitsTv)).setText(this.unit.toString());
        ((TextView) view.findViewById(R.id.settingNameTv)).setText(this.name);
        ((TextView) view.findViewById(R.id.minValueTv)).setText(String.valueOf(this.minValue));
        ((TextView) view.findViewById(R.id.maxValueTv)).setText(String.valueOf(this.maxValue));
        ((TextView) view.findViewById(R.id.stepSizeTv)).setText(String.valueOf(this.stepSize));
        this.valueEdit = view.findViewById(R.id.floatSettingTiet);
        // Set before the watcher is added below, so the initial value is neither validated nor
        // reported.
        this.valueEdit.setText(String.valueOf(this.value));
        // Set it to last char.
        this.valueEdit.setSelection(this.valueEdit.getText().length());
        // A read-only setting shows its value but cannot be edited.
        this.valueEdit.setEnabled(!this.readOnly);
        this.valueEdit.addTextChangedListener(this);

        return view;
    }

    @Override
    public void setValue(Object value) {
        // Only stores the value; the field shows it when onCreateView runs, but a call after that
        // leaves the text unchanged.
        this.value = (float) value;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if(this.updatingText) {
            return;
        }
        boolean consistent;
        int decimalInput;
        try {
            float val = Float.parseFloat(editable.toString());
            // Splitting on a literal dot counts the typed digits, not the value's digits: "2.50"
            // gives 2 although it equals 2.5.
            String[] parts = editable.toString().split("\\.");
            // Input without a fraction part has no decimals.
            decimalInput = parts.length > 1 ? parts[1].length() : 0;

            // Both bounds are inclusive.
            consistent = val >= this.minValue && val <= this.maxValue;

            // E.g. with min 1, max 5 and step 0.5 (decimals 1): "2.5" passes, "2.3" is off the
            // grid, "6" is out of range and "2.50" has too many decimals.
            if(consistent && isOnStep(val) && decimalInput <= this.decimals) {
                if(this.listener != null) {
                    this.listener.onResult(val);
                }
                this.valueEdit.setError(null);
            } else {
                this.valueEdit.setError(this.getString(R.string.invalid_input_value));
                if(this.errorListener != null){
                    this.errorListener.invoke();
                }
            }
        } catch (NumberFormatException | ArithmeticException e) {
            this.valueEdit.setError(this.getString(R.string.invalid_input_value));
            if(this.errorListener != null){
                this.errorListener.invoke();
            }
        }
    }

    // Checks in whole units of the step's last decimal (rounded) that the value is a multiple of steps from the minimum.
    public final boolean isOnStep(float val) {
        // Values are scaled to whole units of the step's decimals. Step 0.5, min 1.0, input 2.5:
        // 25 - 10 = 15, and 15 % 5 = 0 passes.
        return (Math.round(val * Math.pow(10, this.decimals)) - Math.round(this.minValue * Math.pow(10, this.decimals))) % Math.round(this.stepSize * Math.pow(10, this.decimals)) == 0 ;
    }

    @Override
    public void setStepSize(Object value) {
        this.stepSize = (float) value;
        String stepSizeStr = this.stepSize + "";
        // Float.toString puts a point in plain decimal form, so step 1.0 gives "1.0" and decimals
        // 1, and step 0.25 gives 2. Until this runs, decimals is 0.
        this.decimals = stepSizeStr.split("\\.")[1].length();
    }
}
