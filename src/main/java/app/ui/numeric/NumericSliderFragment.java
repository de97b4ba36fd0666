/*
 * Shows one numeric setting as a seek bar with its name, unit and formatted current value, and
 * reports values the user picks to an ObjectCallback. The owner calls setValueType first, then the
 * other setters, which turn raw Object values into ints through toInt. The view must be created
 * only after that, since onCreateView reads every field. Slider positions are step indices, so
 * position p stands for minValue + p * stepSize. After creation, setDefault moves the slider, and
 * onProgressChanged refreshes the text and, for user drags only, narrows the value to the
 * setting's width before passing it on.
 */
package app.ui.numeric;

import dk.dravavia.nfctool.util.Converter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.setting.MeasureUnit;
import app.setting.ValueType;

import app.ui.callback.ObjectCallback;

import dk.dravavia.fttool.R;

public class NumericSliderFragment extends Fragment implements NumericSliderView, SeekBar.OnSeekBarChangeListener {
    public ObjectCallback listener;
    /**
     * All four hold values already converted by toInt; stepSize must be non-zero, because
     * onCreateView and setDefault divide by it.
     */
    public int minValue, maxValue, currentValue, stepSize;
    public MeasureUnit units;
    public SeekBar slider;
    public String settingName;
    /**
     * Set through setReadOnly but read only in onCreateView, so it takes effect only if set before
     * the view is created.
     */
    public boolean disabled;
    public TextView currentValueView;
    public ValueType valueType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_numeric_slider, container, false);

        TextView settingName = view.findViewById(R.id.settingNameTv);
        settingName.setText(this.settingName);
        TextView unitsTv = view.findViewById(R.id.unitsTv);
        // units must be set before creation, or units.toString() throws NullPointerException.
        unitsTv.setText(units.toString());

        currentValueView = view.findViewById(R.id.currentValueTv);
        currentValueView.setText(formatValue(currentValue));

        slider = view.findViewById(R.id.settingSeekBar);
        slider.setEnabled(!disabled);

        if((valueType == ValueType.UINT))
        {
            // For UINT, the span is computed in long through Converter.intAsLong, divided by
            // stepSize, and cast back to int as a count of steps.
            slider.setMax((int)((Converter.intAsLong(maxValue) - Converter.intAsLong(minValue)) / stepSize));
            slider.setProgress((int)((Converter.intAsLong(currentValue) - Converter.intAsLong(minValue)) / stepSize));
        }
        else
        {
            // Other types use int arithmetic: min -20, max 20, step 5 gives 8 positions, and
            // current 0 gives progress 4.
            slider.setMax((int)Math.abs((maxValue - minValue) / stepSize));
            slider.setProgress((int)Math.abs((currentValue - minValue) / stepSize));
        }

        // Registered only after the setProgress calls above, so those calls do not reach
        // onProgressChanged.
        slider.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean byUser) {
        // Inverse of the progress mapping: min 10, step 5, progress 3 gives 25.
        currentValue = minValue + progress * stepSize;
        currentValueView.setText(formatValue(currentValue));
        // setProgress from setDefault also lands here, with byUser false, so the text updates but
        // listener is not told.
        if (listener != null && byUser) {
            Number val;
            // Narrows to the type's width and keeps the bit pattern for unsigned types, so UBYTE
            // 200 is sent as byte -56.
            switch (valueType){
                case BYTE:
                case UBYTE:
                    val = (byte)currentValue;
                    break;
                case SHORT:
                case USHORT:
                    val = (short)currentValue;
                    break;
                case INT:
                case UINT:
                default:
                    val = currentValue;
            }
            listener.onResult(val);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar sb) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {
    }

    @Override
    public void setValue(Object value) {
        // Only stores the value, so the slider does not move; onCreateView shows it later.
        // valueType must already be set, because toInt switches on it.
        currentValue = toInt(value);
    }

    @Override
    public void setName(String value) {
        settingName = value;
    }

    @Override
    public void setDefault(Object value) {
        currentValue = toInt(value);
        // Before the view exists slider is null, so only the stored value changes and onCreateView
        // applies it later.
        if (slider != null) {
            if (valueType == ValueType.UINT) {
                slider.setProgress((int) ((Converter.intAsLong(currentValue) - Converter.intAsLong(minValue)) / stepSize));
            } else {
                slider.setProgress((int) Math.abs((currentValue - minValue) / stepSize));
            }
        }
    }

    /**
     * Narrows to the type's width before printing, so BYTE 300 shows as 44. An unknown type shows
     * an empty string.
     */
    public final String formatValue(int intValue) {
        switch (valueType){
            case BYTE:
                return String.valueOf((byte)intValue);
            case UBYTE:
                return String.valueOf(Converter.byteAsShort(((byte)intValue)));
            case SHORT:
                return String.valueOf((short)intValue);
            case USHORT:
                return String.valueOf(Converter.shortAsInt(((short)intValue)));
            case INT:
                return String.valueOf(intValue);
            case UINT:
                return String.valueOf(Converter.intAsLong(intValue));
            default:
                return "";
        }
    }

    @Override
    public void setMinValue(Object value) {
        minValue = toInt(value);
    }

    @Override
    public void setMaxValue(Object value) {
        maxValue = toInt(value);
    }

    @Override
    public void setStepSize(Object value) {
        stepSize = toInt(value);
    }

    @Override
    public void setValueType(ValueType type) {
        valueType = type;
    }

    @Override
    public void setUnits(MeasureUnit units) {
        this.units = units;
    }

    @Override
    public void setValueChangeListener(ObjectCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setReadOnly(boolean value) {
        disabled = value;
    }


    /**
     * Unboxes a raw setting value by valueType: for BYTE, SHORT, INT and UINT the Object must be
     * the matching boxed type, or the cast throws ClassCastException; an unknown type gives 0.
     */
    public final int toInt(Object value) {
        switch (valueType) {
            case BYTE:
                return (byte) value;
            case UBYTE:
                return Converter.byteAsShort(value);
            case SHORT:
                return (short) value;
            case USHORT:
                return Converter.shortAsInt(value);
            case INT:
            case UINT:
                return (int) value;
            default:
                return 0;
        }
    }

}
