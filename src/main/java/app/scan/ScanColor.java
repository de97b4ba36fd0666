/*
 * Scan display states, each with an int code; BY_CODE maps a code back to its constant.
 */
package app.scan;

import android.util.SparseArray;

public enum ScanColor {
    COLOR_NEW_POSITION_RECEIVED(0x0),
    COLOR_POSITION_TIMEOUT(0x1),
    COLOR_PASSIVE(0x2),
    COLOR_UNKNOWN(0xF);

    public static final SparseArray<ScanColor> BY_CODE=new SparseArray<>();
    public final int code;

    ScanColor(int code){
        this.code=code;
    }

    static {
        // The four codes are distinct, so each constant gets its own entry.
        for(ScanColor sc : values()){
            BY_CODE.put(sc.code,sc);
        }
    }
}
