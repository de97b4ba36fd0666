/*
 * Shows one numeric setting as a SeekBar whose steps map onto minValue to maxValue in stepSize
 * increments. Callers configure it through the NumericSliderSubView setters before the view is
 * created. setType must come first, because cast switches on type and a null type throws
 * NullPointerException. onCreateView copies the stored state into the labels and the bar.
 * onProgressChanged turns progress back into a value, refreshes the label and, for user drags
 * only, passes the serialized value to the listener.
 */
package dk.dravavia.nfctool.numericsetting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.dravavia.nfctool.R;
import app.setting.ValueType;
import dk.dravavia.nfctool.setting.Unit;
import dk.dravavia.nfctool.util.Converter;
import dk.dravavia.nfctool.util.callback.ValueChangeListener;

public class NumericSliderFragment extends Fragment implements NumericSliderSubView, SeekBar.OnSeekBarChangeListener
{
    private ValueChangeListener valueChangeListener;

    private TextView currentValueTv;

    private String settingName;

    private Unit unit;

    private ValueType type;

    private int minValue;

    private int maxValue;

    private int stepSize;

    private int currentValue;

    private SeekBar seekBar;

    private boolean isReadOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_numeric_slider, container, false);

        TextView settingNameTv = view.findViewById(R.id.settingNameTv);
        settingNameTv.setText(settingName);

        TextView unitsTv = view.findViewById(R.id.unitsTv);
        // Units must be set before the view is built; a null unit throws NullPointerException
        // here.
        unitsTv.setText(unit.toString());

        currentValueTv = view.findViewById(R.id.currentValueTv);
        currentValueTv.setText(format(currentValue));

        seekBar = view.findViewById(R.id.settingSeekBar);
        // Read-only only disables the bar, and it takes effect only if isReadOnly ran before
        // onCreateView.
        seekBar.setEnabled(!isReadOnly);

        setupSeekBar();

        return view;
    }

    /**
     * The bar runs from 0 to (max - min) / step, and progress is (current - min) / step. With min
     * 0, max 100, step 5 and current 35, max is 20 and progress is 7. UINT does this arithmetic in
     * long through Converter.intAsLong; the other types use int, with Math.abs applied to the
     * quotients.
     */
    private void setupSeekBar()
    {
        if (type == ValueType.UINT)
        {
            seekBar.setMax((int) ((Converter.intAsLong(maxValue) - Converter.intAsLong(minValue)) / stepSize));
            seekBar.setProgress((int) ((Converter.intAsLong(currentValue) - Converter.intAsLong(minValue)) / stepSize));
        }
        else
        {
            seekBar.setMax(Math.abs((maxValue - minValue) / stepSize));
            seekBar.setProgress(Math.abs((currentValue - minValue) / stepSize));
        }
        // The listener is attached after the initial setMax and setProgress, so building the view
        // fires no callback.
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void setValueChangeListener(ValueChangeListener listener)
    {
        valueChangeListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Inverse of setupSeekBar: progress 7 with min 0 and step 5 gives 35. This also runs for
        // programmatic setProgress calls, which keeps the label in step with reset.
        currentValue = minValue + (progress * stepSize);

        currentValueTv.setText(format(currentValue));

        // Programmatic changes such as reset arrive with fromUser false, so they update the label
        // without notifying the listener.
        if (valueChangeListener != null && fromUser)
        {
            valueChangeListener.onValueChanged(serialize(currentValue));
        }
    }

    @Override
    public void reset(Object defaultValue)
    {
        // Before the view exists only currentValue changes, and onCreateView applies it later.
        // Afterwards the new progress reaches the label through onProgressChanged.
        currentValue = cast(defaultValue);
        if (seekBar != null)
        {
            if (type == ValueType.UINT)
            {
                seekBar.setProgress((int) ((Converter.intAsLong(currentValue) - Converter.intAsLong(minValue)) / stepSize));
            }
            else
            {
                seekBar.setProgress(Math.abs((currentValue - minValue) / stepSize));
            }
        }
    }

    @Override
    public void isReadOnly(boolean isReadOnly)
    {
        this.isReadOnly = isReadOnly;
    }

    @Override
    public void setName(String name)
    {
        settingName = name;
    }

    @Override
    public void setValue(Object value)
    {
        currentValue = cast(value);
    }

    @Override
    public void setUnits(Unit units)
    {
        unit = units;
    }

    @Override
    public void setMinvalue(Object minimalValue)
    {
        minValue = cast(minimalValue);
    }

    @Override
    public void setMaxValue(Object maxValue)
    {
        this.maxValue = cast(maxValue);
    }

    @Override
    public void setStepSize(Object stepSize)
    {
        this.stepSize = cast(stepSize);
    }

    @Override
    public void setType(ValueType type)
    {
        this.type = type;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Do nothing
    }

    /**
     * Unboxes a value according to type. The boxed class must match (Byte for BYTE, Short for
     * SHORT, Integer for INT and UINT), or the cast throws ClassCastException. UBYTE and USHORT
     * are converted by Converter, and unlisted types yield 0.
     */
    private int cast(Object value)
    {
        switch (type)
        {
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

    /**
     * Narrows back to the boxed type the setting stores, keeping the bit pattern: UBYTE 200
     * becomes the byte -56 and USHORT 40000 the short -25536. INT, UINT and unlisted types stay
     * Integer.
     */
    private Object serialize(int value)
    {
        switch (type)
        {
            case BYTE:
                return (byte) value;
            case UBYTE:
                return (byte) value;
            case SHORT:
                return (short) value;
            case USHORT:
                return (short) value;
            case INT:
            case UINT:
                return value;
            default:
                return value;
        }
    }

    /**
     * Label text: BYTE and SHORT print their narrowed value, INT prints as is, and UBYTE, USHORT
     * and UINT are printed through Converter. Unlisted types give an empty string.
     */
    private String format(int value)
    {
        switch (type)
        {
            case BYTE:
                return String.valueOf((byte) value);
            case UBYTE:
                return String.valueOf(Converter.byteAsShort((byte) value));
            case SHORT:
                return String.valueOf((short) value);
            case USHORT:
                return String.valueOf(Converter.shortAsInt((short) value));
            case INT:
                return String.valueOf(value);
            case UINT:
                return String.valueOf(Converter.intAsLong(value));
            default:
                return "";
        }
    }
}
