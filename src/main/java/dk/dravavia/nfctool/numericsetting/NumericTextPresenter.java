/*
 * Holds one numeric setting's type, bounds, step and current value, all stored as int and
 * converted per ValueType. cast unboxes incoming values, format turns ints into display text, and
 * serialize narrows accepted input back to the setting's boxed type. validateInput checks a text
 * entry and reports the result to the attached view, if there is one. setType must come before the
 * other setters and before any format call, since each switches on type and a null type throws
 * NullPointerException.
 */
package dk.dravavia.nfctool.numericsetting;

import android.text.TextUtils;
import android.util.Log;

import dk.dravavia.nfctool.core.Presenter;
import app.setting.ValueType;
import dk.dravavia.nfctool.util.Converter;

public class NumericTextPresenter implements Presenter<NumericTextSubView>
{

    private static final String TAG = "NumericTextPresenter";

    private String settingName;

    private ValueType type;

    private int minValue;

    private int maxValue;

    private int stepSize;

    private int currentValue;

    /**
     * Null while detached, in which case validation results are dropped.
     */
    private NumericTextSubView view;

    public NumericTextPresenter()
    {
        //Default constructor
    }

    @Override
    public void onViewAttached(NumericTextSubView view)
    {
        this.view = view;
    }

    @Override
    public void onViewDetached()
    {
        view = null;
    }

    public String formattedValue()
    {
        return format(currentValue);
    }

    public void setMinValue(Object minValue)
    {
        this.minValue = cast(minValue);
    }

    public String formattedMinValue()
    {
        return format(minValue);
    }

    public void setMaxValue(Object maxValue)
    {
        this.maxValue = cast(maxValue);
    }

    public String formattedMaxValue()
    {
        return format(maxValue);
    }

    public void setStepSize(Object stepSize)
    {
        this.stepSize = cast(stepSize);
    }

    public String formattedStepSize()
    {
        return format(stepSize);
    }

    public void setCurrentValue(Object value)
    {
        this.currentValue = cast(value);
    }

    public String getSettingName()
    {
        return settingName;
    }

    public void setSettingName(String settingName)
    {
        this.settingName = settingName;
    }

    public ValueType getType()
    {
        return type;
    }

    public void setType(ValueType type)
    {
        this.type = type;
    }

    public boolean isInputValid(String input)
    {
        // Empty text, or text longer than 16 characters, is rejected before parsing.
        if (TextUtils.isEmpty(input) || input.length() > 16)
        {
            return false;
        }

        try
        {
            switch (type)
            {
                case BYTE:
                case UBYTE:
                case SHORT:
                case USHORT:
                case INT:
                    // Parses as int, so text outside the int range throws NumberFormatException
                    // and lands in the catch.
                    return isValid(Integer.valueOf(input)) && isValueCorrect(Integer.valueOf(input));
                case UINT:
                    // Parsing as long lets values above Integer.MAX_VALUE through; the bounds are
                    // widened with Converter.intAsLong before comparing.
                    return isValid(Long.valueOf(input)) && isValueCorrect(Long.valueOf(input));
                default:
                    return false;
            }
        }
        catch (NumberFormatException e)
        {
            Log.w(TAG, "isInputValid: ", e);
            return false;
        }
    }

    /**
     * The value must sit a whole number of steps from minValue: with min 10 and step 5, 25 passes
     * (15 % 5 == 0) and 27 fails (remainder 2). A zero stepSize throws ArithmeticException, which
     * the NumberFormatException catch does not handle.
     */
    private boolean isValueCorrect(Integer value)
    {
        return (value - minValue) % stepSize == 0;
    }

    /**
     * Works on absolute values: with min 100 and step 50, the value 250 gives 150 % 50 == 0 and
     * passes.
     */
    private boolean isValueCorrect(Long value)
    {
        return (Math.abs(value) - Math.abs(minValue)) % stepSize == 0;
    }

    private boolean isValid(int value)
    {
        return value >= minValue && value <= maxValue;
    }

    private boolean isValid(long value)
    {
        return value >= Converter.intAsLong(minValue) && value <= Converter.intAsLong(maxValue);
    }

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

    public void validateInput(String value)
    {
        // Example: the UINT text "4000000000" passes as a long, intValue gives -294967296, and
        // serialize returns that Integer. The UBYTE text "200" is returned as the byte -56.
        if (isInputValid(value))
        {
            if (view != null)
            {
                // Parsed as long so unsigned values above Integer.MAX_VALUE keep their bits
                view.inputIsCorrect(serialize(Long.valueOf(value).intValue()));
            }
        }
        else
        {
            if (view != null)
            {
                view.inputIsIncorrect();
            }
        }
    }
}
