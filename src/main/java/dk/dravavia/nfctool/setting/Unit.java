/*
 * Units of measure keyed by a short code, with a reverse lookup map filled once in the static
 * initializer and a display symbol for each unit.
 */
package dk.dravavia.nfctool.setting;

import java.util.HashMap;
import java.util.Map;

public enum Unit {

    DIMENSIONLESS((short) 0x0000),
    MS((short) 0x0001),
    SEC((short) 0x0002),
    MIN((short) 0x0003),
    H((short) 0x0004),
    MM((short) 0x0005),
    CM((short) 0x0006),
    M((short) 0x0007),
    MSEC((short) 0x0008),
    KMH((short) 0x0009),
    MSEC2((short) 0x000A),
    G((short) 0x000B),
    GRAMS((short) 0x000C),
    KGRAMS((short) 0x000D),
    X((short) 0x001C),
    RETRIES((short) 0x001D),
    CLICKS((short) 0x001E),
    TIMES((short) 0x001F);
    /**
     * Filled after all constants exist, so valueOf(short) works from the first use of the class;
     * codes 0x000E to 0x001B have no entry and return null.
     */
    private static final Map<Short, Unit> map = new HashMap<>();
    static{
        for(Unit unit : Unit.values()) {
            map.put(unit.value,unit);
        }
    }
    private final short value;
    Unit(short value) { this.value = value; }
    public short getValue(){
        return this.value;
    }

    @Override
    public String toString(){
        // Looks itself up by its own code, which returns this constant; DIMENSIONLESS falls to
        // default and prints as empty, while 0x001D gives RETRIES and prints retries.
        switch (valueOf(value)){
            case MS: return "msec";
            case SEC: return "sec";
            case MIN: return "min";
            case H: return "h";
            case MM: return "mm";
            case CM: return "cm";
            case M: return "m";
            case MSEC: return "m/sec";
            case KMH: return "km/h";
            case MSEC2: return "m/sec\u00b2";
            case G: return "G";
            case GRAMS: return "g";
            case KGRAMS: return "kg";
            case X: return "x";
            case RETRIES: return "retries";
            case CLICKS: return "clicks";
            case TIMES: return "times";
            default: return "";
        }
    }

    public static Unit valueOf(short i){
        return map.get(i);
    }

}
