/*
 * Holds alarm reason codes as enum constants, indexed by code in a SparseArray filled once in the
 * static block.
 */
package dk.dravavia.nfctool.ble;

import android.util.SparseArray;

public enum AlarmReason {
    NO_PUSH(0x00),
    SINGLE_PUSH(0x01),
    DOUBLE_PUSH(0x02),
    TRIPLE_PUSH(0x03),
    INPUT_1(0x04),
    INPUT_2(0x08),
    AUTO_LOW_BATT(0x10),
    LOW_BATT(0x20),
    ALIVE(0x40),
    START_UP(0x80);

    private static final SparseArray<AlarmReason> ALARMREASON = new SparseArray<>();

    private final int value;

    AlarmReason(int value) {
        this.value = value;
    }

    static {
        for (AlarmReason a : AlarmReason.values()) {
            ALARMREASON.put(a.getValue(), a);
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches whole codes only, so 0x03 finds TRIPLE_PUSH as its own key, while an unlisted code
     * such as 0x05 yields NO_PUSH.
     */
    public static AlarmReason valueOf(int code) {
        AlarmReason val = ALARMREASON.get(code);
        if (val == null) {
            val = NO_PUSH;
        }
        return val;
    }
}
