/*
 * Holds advertisement reason codes as enum constants, with a static SparseArray from code to
 * constant built once when the class loads.
 */
package dk.dravavia.nfctool.ble;

import android.util.SparseArray;

public enum  AdvertiserReason {
    NONE(0x00), CONFIG_ZONE(0x01), MOTION_SENSOR_DATA(0x02), INACTIVITY_DETECTED(0x04),
    LOW_BATTERY(0x08), FIRMWARE_ZONE(0x10), ALARM(0x20), IDT_TEST(0x40);
    
    private static final SparseArray<AdvertiserReason> ADVERTISERREASON = new SparseArray<>();
    
    private final int value;

    AdvertiserReason(int value) {
        this.value = value;
    }

    static {
        for (AdvertiserReason a : AdvertiserReason.values()) {
            ADVERTISERREASON.put(a.getValue(), a);
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Looks up exact keys only: each code is a single bit, but a combination such as 0x03 has no
     * key and yields NONE.
     */
    public static AdvertiserReason valueOf(int code) {
        AdvertiserReason val = ADVERTISERREASON.get(code);
        if (val == null) {
            val = NONE;
        }
        return val;
    }
}
