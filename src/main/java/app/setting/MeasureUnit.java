/*
 * Units a setting value is measured in, each with a short code. BY_CODE maps codes to constants
 * and toString gives the display symbol.
 */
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
    /**
     * Codes jump from 13 to 28; fromCode returns null for unlisted codes such as 14.
     */
    X((short)28),
    RETRIES((short)29),
    CLICKS((short)30),
    TIMES((short)31);

    public final short code;
    public static final Map<Short, MeasureUnit> BY_CODE = new HashMap<>();
    static {
        for (MeasureUnit unit : values()) {
            BY_CODE.put(unit.code, unit);
        }
    }
    MeasureUnit(short code) {
        this.code = code;
    }
    public static MeasureUnit fromCode(short code) {
        return BY_CODE.get(code);
    }
    @Override
    public String toString() {
        String symbol = "";
        // fromCode(this.code) yields this constant again, because each code is unique.
        switch(MeasureUnit.fromCode(this.code)) {
            case MS: symbol = "msec"; break;
            case SEC: symbol = "sec"; break;
            case MIN: symbol = "min"; break;
            case H: symbol = "h"; break;
            case MM: symbol = "mm"; break;
            case CM: symbol = "cm"; break;
            case M: symbol = "m"; break;
            case MSEC: symbol = "m/sec"; break;
            case KMH: symbol = "km/h"; break;
            case MSEC2: symbol = "m/sec\u00b2"; break;
            case G: symbol = "G"; break;
            case GRAMS: symbol = "g"; break;
            case KGRAMS: symbol = "kg"; break;
            case X: symbol = "x"; break;
            case RETRIES: symbol = "retries"; break;
            case CLICKS: symbol = "clicks"; break;
            case TIMES: symbol = "times"; break;
        }
        // DIMENSIONLESS has no case and keeps the initial symbol.
        return symbol;
    }
}
