/*
 * Shows one numeric setting as an editable text field with min, max and step labels, and hands
 * storage, formatting and validation to its own NumericTextPresenter. Most setters forward to the
 * presenter; units and read-only are kept here. All of them must run before onCreateView, and
 * setType must come before the value setters. Each edit goes from afterTextChanged to the
 * presenter's validateInput and back to inputIsCorrect or inputIsIncorrect, which notify the
 * listeners and clear or set the field error.
 */
package dk.dravavia.nfctool.numericsetting;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import dk.dravavia.nfctool.R;
import app.setting.ValueType;
import dk.dravavia.nfctool.setting.Unit;
import dk.dravavia.nfctool.util.callback.InvalidValueListener;
import dk.dravavia.nfctool.util.callback.ValueChangeListener;

public class NumericTextFragment extends Fragment implements NumericTextSubView, TextWatcher
{

    private ValueChangeListener valueChangeListener;

    private InvalidValueListener invalidValueListener;

    private final NumericTextPresenter numericTextPresenter;

    private TextInputEditText numericSettingTied;

    private Unit unit;

    private boolean isReadOnly;

    /**
     * Main-looper handler, so error changes and invalid-value notifications run on the UI thread
     * whichever thread makes the callback.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only while reset rewrites the field, so afterTextChanged skips validation for that
     * programmatic text.
     */
    private boolean blockTextWacther = false;

    public NumericTextFragment()
    {
        numericTextPresenter = new NumericTextPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_numeric_text, container, false);

        TextView unitsTv = view.findViewById(R.id.unitsTv);
        unitsTv.setText(unit.toString());

        TextView settingNameTv = view.findViewById(R.id.settingNameTv);
        settingNameTv.setText(numericTextPresenter.getSettingName());

        TextView minValueTV = view.findViewById(R.id.minValueTv);
        minValueTV.setText(numericTextPresenter.formattedMinValue());

        TextView maxValueTv = view.findViewById(R.id.maxValueTv);
        maxValueTv.setText(numericTextPresenter.formattedMaxValue());

        TextView stepSizeTv = view.findViewById(R.id.stepSizeTv);
        stepSizeTv.setText(numericTextPresenter.formattedStepSize());

        numericSettingTied = view.findViewById(R.id.numericTied);
        numericSettingTied.setEnabled(!isReadOnly);
        numericSettingTied.setText(numericTextPresenter.formattedValue());
        // Puts the cursor after the initial text.
        numericSettingTied.setSelection(numericTextPresenter.formattedValue().length());
        // The watcher is added after the initial setText, so filling the field does not trigger
        // validation.
        numericSettingTied.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Attaching after super here and detaching before super in onPause means presenter results
        // reach only a resumed fragment. Edits made while detached get no feedback.
        numericTextPresenter.onViewAttached(this);
    }

    @Override
    public void onPause()
    {
        numericTextPresenter.onViewDetached();
        super.onPause();
    }

    @Override
    public void setMinvalue(Object minimalValue)
    {
        numericTextPresenter.setMinValue(minimalValue);
    }

    @Override
    public void setMaxValue(Object maxValue)
    {
        numericTextPresenter.setMaxValue(maxValue);
    }

    @Override
    public void setUnits(Unit units)
    {
        // Used only for the label in onCreateView, where a null unit throws NullPointerException.
        unit = units;
    }

    @Override
    public void setStepSize(Object stepSize)
    {
        numericTextPresenter.setStepSize(stepSize);
    }

    @Override
    public void setType(ValueType type)
    {
        numericTextPresenter.setType(type);
    }

    @Override
    public void setName(String name)
    {
        numericTextPresenter.setSettingName(name);
    }

    @Override
    public void setValue(Object value)
    {
        numericTextPresenter.setCurrentValue(value);
    }

    @Override
    public void setValueChangeListener(ValueChangeListener listener)
    {
        valueChangeListener = listener;
    }

    @Override
    public void setInvalidValueListener(InvalidValueListener listener)
    {
        this.invalidValueListener = listener;
    }

    @Override
    public void reset(Object defaultValue)
    {
        // Needs the view already created, since numericSettingTied is set only in onCreateView.
        // The flag brackets setText so the watcher ignores it and no listener hears of the reset
        // value.
        numericTextPresenter.setCurrentValue(defaultValue);
        blockTextWacther = true;
        numericSettingTied.setText(numericTextPresenter.formattedValue());
        numericSettingTied.setSelection(numericTextPresenter.formattedValue().length());
        blockTextWacther = false;
    }

    @Override
    public void isReadOnly(boolean isReadOnly)
    {
        this.isReadOnly = isReadOnly;
    }

    @Override
    public void inputIsCorrect(Object value)
    {
        if (valueChangeListener != null)
        {
            // The listener runs synchronously on the calling thread; only the error reset is
            // posted to the main thread.
            valueChangeListener.onValueChanged(value);
        }
        uiHandler.post(() -> numericSettingTied.setError(null));
    }

    @Override
    public void inputIsIncorrect()
    {
        // Both the listener call and the error text are posted, so they run later on the main
        // thread, in the order they were posted.
        uiHandler.post(() ->
                {
                    if (invalidValueListener != null)
                    {
                        invalidValueListener.onInvalidValueEntered();
                    }
                    numericSettingTied.setError(getString(R.string.invalid_input_value));
                }
        );
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Do nothing;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Do nothing;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (blockTextWacther)
        {
            return;
        }
        // Every edit is validated, including partial ones such as a lone minus sign; the presenter
        // decides whether to report it as correct or incorrect.
        numericTextPresenter.validateInput(s.toString());
    }
}
