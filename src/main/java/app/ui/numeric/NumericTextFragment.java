/*
 * Shows one numeric setting as a text field with its name, unit, range and step, checks each edit,
 * and reports valid values to an ObjectCallback. Its configuration lives in a NumericValueModel;
 * the setters fill it and onCreateView reads it, so setValueType and the other setters must run
 * first. afterTextChanged parses and checks each edit, then routes the result through the model's
 * listener, which points back at this fragment only while it is resumed. notifyValue passes the
 * narrowed value on and clears the error, while showError flags the field. Edits made outside that
 * window are checked but reported nowhere.
 */
package app.ui.numeric;

import dk.dravavia.nfctool.util.Converter;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.setting.MeasureUnit;
import app.setting.ValueType;

import app.ui.callback.ObjectCallback;
import app.ui.callback.VoidCallback;

import com.google.android.material.textfield.TextInputEditText;

import dk.dravavia.fttool.R;

public class NumericTextFragment extends Fragment implements NumericTextView, TextWatcher {


    public TextInputEditText inputField;
    /**
     * Main-thread handler; notifyValue and showError post their field updates through it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ObjectCallback listener;
    public VoidCallback errorListener;
    public MeasureUnit units;
    public boolean disabled;
    /**
     * Raised by setDefault around its setText, so that edit skips checking and reporting.
     */
    public boolean suppressTextChange = false;

    public final NumericValueModel numericValueModel = new NumericValueModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_numeric_text, container, false);

        TextView unitsTv = view.findViewById(R.id.unitsTv);
        unitsTv.setText(units.toString());

        TextView settingName = view.findViewById(R.id.settingNameTv);
        settingName.setText(numericValueModel.settingName);

        TextView minTv = view.findViewById(R.id.minValueTv);
        minTv.setText(numericValueModel.formatValue(numericValueModel.minValue));

        TextView maxTv = view.findViewById(R.id.maxValueTv);
        maxTv.setText(numericValueModel.formatValue(numericValueModel.maxValue));

        TextView stepSize = view.findViewById(R.id.stepSizeTv);
        stepSize.setText(numericValueModel.formatValue(numericValueModel.stepSize));

        inputField = view.findViewById(R.id.numericTied);
        inputField.setEnabled(!disabled);
        // Set before the watcher is added, so this initial text is not checked.
        inputField.setText(numericValueModel.getCurrentText());
        inputField.setSelection(numericValueModel.getCurrentText().length());
        inputField.addTextChangedListener(this);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Enables reporting from afterTextChanged; onPause clears it, so edits made while paused
        // are neither sent nor flagged.
        numericValueModel.listener = this;
    }

    @Override
    public void onPause() {
        numericValueModel.listener = null;
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (suppressTextChange) return;
        String text = editable.toString();

        // Accept only values inside [min, max] that lie on a step boundary
        boolean valid = false;
        // Empty text or text longer than 16 characters is invalid. A failed parse, such as a lone
        // minus sign or an int overflow, leaves valid false through the caught
        // NumberFormatException.
        if (!TextUtils.isEmpty(text) && text.length() <= 16) {
            try {
                switch (numericValueModel.valueType) {
                    case UBYTE:
                    case USHORT:
                    case BYTE:
                    case SHORT:
                    case INT:
                        int intValue = Integer.valueOf(text);
                        // Step check: with min 0 and step 5, 15 passes and 12 fails, since 12 % 5
                        // is 2. stepSize must be non-zero, or the modulo throws an uncaught
                        // ArithmeticException.
                        valid = intValue >= numericValueModel.minValue && intValue <= numericValueModel.maxValue
                                && (intValue - numericValueModel.minValue) % numericValueModel.stepSize == 0;
                        break;
                    case UINT:
                        // Unsigned 32-bit bounds are compared as long
                        long longValue = Long.valueOf(text);
                        valid = longValue >= Converter.intAsLong(numericValueModel.minValue) && longValue <= Converter.intAsLong(numericValueModel.maxValue)
                                && (Math.abs(longValue) - Math.abs(numericValueModel.minValue)) % numericValueModel.stepSize == 0L;
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // Null outside the resumed window, and then the result is dropped.
        NumericTextView modelListener = numericValueModel.listener;
        if (valid) {
            if (modelListener != null) {
                // Unsigned 32-bit input may exceed Integer.MAX_VALUE; keep its bit pattern
                int intValue = (int) Long.parseLong(text);
                // Narrowed like the slider's output: UBYTE 200 becomes byte -56, and UINT text
                // 4294967295 becomes int -1.
                Number number;
                switch (numericValueModel.valueType) {
                    case BYTE:
                    case UBYTE:
                        number = (byte) intValue;
                        break;
                    case SHORT:
                    case USHORT:
                        number = (short) intValue;
                        break;
                    default:
                        number = intValue;
                }
                modelListener.notifyValue(number);
            }
        } else if (modelListener != null) {
            modelListener.showError();
        }
    }

    @Override
    public void notifyValue(Object value) {
        // The listener runs at once on the calling thread, while clearing the error is posted and
        // so happens afterwards.
        if (listener != null) {
            listener.onResult(value);
        }
        handler.post(() -> {
            inputField.setError(null);
        });
    }

    @Override
    public void showError() {
        // The error listener runs on the main thread just before the error is shown.
        handler.post(() -> {
            if (errorListener != null) {
                errorListener.invoke();
            }
            inputField.setError(getString(R.string.invalid_input_value));
        });
    }

    @Override
    public void setValue(Object value) {
        // Only stores the value; the field shows it at the next onCreateView. parseValue needs
        // valueType set first.
        numericValueModel.currentValue = numericValueModel.parseValue(value);
    }

    @Override
    public void setMinValue(Object value) {
        numericValueModel.minValue = numericValueModel.parseValue(value);
    }

    @Override
    public void setMaxValue(Object value) {
        numericValueModel.maxValue = numericValueModel.parseValue(value);
    }

    @Override
    public void setStepSize(Object value) {
        numericValueModel.stepSize = numericValueModel.parseValue(value);
    }

    @Override
    public void setDefault(Object value) {
        // Needs the view already created, since inputField is used directly. The flag stops this
        // setText from being checked again and sent back to listener.
        numericValueModel.currentValue = numericValueModel.parseValue(value);
        suppressTextChange = true;
        inputField.setText(numericValueModel.getCurrentText());
        inputField.setSelection(numericValueModel.getCurrentText().length());
        suppressTextChange = false;
    }

    @Override
    public void setValueType(ValueType type) {
        numericValueModel.valueType = type;
    }

    @Override
    public void setName(String value) {
        numericValueModel.settingName = value;
    }


    @Override
    public void setUnits(MeasureUnit units) {
        this.units = units;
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
    public void setReadOnly(boolean disabled) {
        // Read only in onCreateView, so it must be set before the view is created.
        this.disabled = disabled;
    }
}
