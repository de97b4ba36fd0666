package app.setting;

import java.util.HashMap;
import java.util.Map;

public enum MeasureUnit {
    DIMENSIONLESS((short)0),
    MS((short)1),
    SEC((short)2),
    MIN((short)3),
    H((short)4),
    MM((short)5),
    CM((short)6),
    M((short)7),
    MSEC((short)8),
    KMH((short)9),
    MSEC2((short)10),
    G((short)11),
    GRAMS((short)12),
    KGRAMS((short)13),
    X((short)28),
    RETRIES((short)29),
    CLICKS((short)30),
    TIMES((short)31);

    public final short code;
    /**
     * Filled once in the static block. Duplicate codes would keep the last constant.
     */
    public static final Map<Short, MeasureUnit> BY_CODE = new HashMap<>();
    static {
        for (MeasureUnit unit : values()) {
            BY_CODE.put(unit.code, unit);
        }
    }
    MeasureUnit(short code) {
        this.code = code;
    }
    /**
     * Returns null for codes with no constant, such as 14 to 27.
     */
    public static MeasureUnit fromCode(short code) {
        return BY_CODE.get(code);
    }
    @Override
    public String toString() {
        // Stays empty for DIMENSIONLESS, which has no case in the switch below.
        String string1 = "";
        switch(MeasureUnit.fromCode(this.code)) {
            case MS: string1 = "msec"; break;
            case SEC: string1 = "sec"; break;
            case MIN: string1 = "min"; break;
            case H: string1 = "h"; break;
            case MM: string1 = "mm"; break;
            case CM: string1 = "cm"; break;
            case M: string1 = "m"; break;
            case MSEC: string1 = "m/sec"; break;
            case KMH: string1 = "km/h"; break;
            case MSEC2: string1 = "m/sec\u00b2"; break;
            case G: string1 = "G"; break;
            case GRAMS: string1 = "g"; break;
            case KGRAMS: string1 = "kg"; break;
            case X: string1 = "x"; break;
            case RETRIES: string1 = "retries"; break;
            case CLICKS: string1 = "clicks"; break;
            case TIMES: string1 = "times"; break;
        }
        return string1;
    }
}
