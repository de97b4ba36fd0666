package dk.dravavia.nfctool.idttest;

import android.util.SparseArray;

/**
 * Scan colour states, each tied to an integer code. A static SparseArray built from values() maps
 * codes back to constants.
 */
public enum ScanColor {
    COLOR_NEW_POSITION_RECEIVED(0x00),
    COLOR_POSITION_TIMEOUT(0x01),
    COLOR_PASSIVE(0x02),
    COLOR_UNKNOWN(0x0f);

    private static final SparseArray<ScanColor> SCANCOLOR = new SparseArray<>();
    static {
        for (ScanColor data: values()) {
            SCANCOLOR.put(data.getValue(), data);
        }
    }

    private final int value;

    ScanColor(int value) {
        this.value = value;
    }

    /**
     * Overloads the String-based valueOf. Codes that are not mapped return COLOR_UNKNOWN. For
     * example, 0x01 gives COLOR_POSITION_TIMEOUT and 5 gives COLOR_UNKNOWN.
     */
    public static ScanColor valueOf(final int value) {
        final ScanColor data = SCANCOLOR.get(value);
        return data == null ? COLOR_UNKNOWN : data;
    }

    public int getValue() {
        return value;
    }
}
