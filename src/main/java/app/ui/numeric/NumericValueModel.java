package app.ui.numeric;

import a.s.t;

import app.setting.ValueType;

/**
 * State behind NumericTextFragment. Values are held as the int that parseValue returns, and
 * formatValue narrows them back to the type's width.
 */
public class NumericValueModel {
    public ValueType valueType;
    public int currentValue, minValue, maxValue, stepSize;
    public String settingName;
    public NumericTextView listener;

    public String getCurrentText() {
        return formatValue(currentValue);
    }

    public final String formatValue(int intValue) {
        switch (valueType) {
            case SINT8:
                return String.valueOf((byte) intValue);
            case UINT8:
                return String.valueOf(t.a(((byte) intValue)));
            case SINT16:
                return String.valueOf((short) intValue);
            case UINT16:
                return String.valueOf(t.c(((short) intValue)));
            case SINT32:
                return String.valueOf(intValue);
            case UINT:
                return String.valueOf(t.b(intValue));
            default:
                return "";
        }
    }

    /**
     * Casts the boxed value directly, so a boxed type that does not match valueType throws
     * ClassCastException. An unknown type gives 0.
     */
    public final int parseValue(Object value) {
        switch (valueType) {
            case SINT8:
                return (byte) value;
            case UINT8:
                return t.a(value);
            case SINT16:
                return (short) value;
            case UINT16:
                return t.c(value);
            case SINT32:
            case UINT:
                return (int) value;
            default:
                return 0;
        }
    }

}
