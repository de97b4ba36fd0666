/*
 * Holds device-type codes 0, 1, 2 and 15 as enum constants, with a SparseArray filled once in the
 * static block for reverse lookup.
 */
package dk.dravavia.nfctool.ble;

import android.util.SparseArray;

public enum  Advertiser {
    TYPE_ACE(0), TYPE_TM2(1), TYPE_W9(2), TYPE_UNKNOWN(15);

    private static final SparseArray<Advertiser> ADVERTISER = new SparseArray<>();

    private final int value;

    static {
        for (Advertiser a : Advertiser.values()) {
            ADVERTISER.put(a.getValue(),  a);
        }
    }

    private Advertiser(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any code without a constant, such as 7, gives TYPE_UNKNOWN.
     */
    public static Advertiser valueOf(int code) {
        Advertiser val = ADVERTISER.get(code);
        if (val == null) {
            val = TYPE_UNKNOWN;
        }
        return val;
    }
}
