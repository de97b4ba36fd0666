/*
 * Holds a numeric setting's type, bounds, step, current value and name as ints, and converts
 * between those ints, boxed values and display text. parseValue unboxes an Object by valueType,
 * and formatValue narrows an int back to that type and prints it. valueType must therefore be set
 * before either is called. listener is the view that text checking reports to.
 */
package app.ui.numeric;

import dk.dravavia.nfctool.util.Converter;

import app.setting.ValueType;

public class NumericValueModel {
    public ValueType valueType;
    public int currentValue, minValue, maxValue, stepSize;
    public String settingName;
    /**
     * Null means no view is attached; NumericTextFragment sets it in onResume and clears it in
     * onPause.
     */
    public NumericTextView listener;

    public String getCurrentText() {
        return formatValue(currentValue);
    }

    public final String formatValue(int intValue) {
        switch (valueType) {
            case BYTE:
                return String.valueOf((byte) intValue);
            case UBYTE:
                return String.valueOf(Converter.byteAsShort(((byte) intValue)));
            case SHORT:
                return String.valueOf((short) intValue);
            case USHORT:
                return String.valueOf(Converter.shortAsInt(((short) intValue)));
            case INT:
                return String.valueOf(intValue);
            case UINT:
                return String.valueOf(Converter.intAsLong(intValue));
            default:
                return "";
        }
    }

    /**
     * For BYTE, SHORT, INT and UINT the Object must be the matching boxed type, or the cast throws
     * ClassCastException; an unknown type gives 0.
     */
    public final int parseValue(Object value) {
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
