/*
 * Holds one device setting and moves it through a Parcel. The low four bits of flags select a
 * ValueType, which decides how many of value1 to value4 are written and read and as which boxed
 * type. writeToParcel and the Parcel constructor must therefore keep the same field order.
 * Identity is the key alone, because equals and hashCode ignore every other field, and list
 * removal and hash lookups depend on that.
 */
package app.setting;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device setting with its type flags, unit and up to four values.
 */
public class Setting implements Parcelable {

    public short key;
    public String label;
    public short flags;
    public short group;
    public MeasureUnit unit;
    /**
     * The boxes must match getType: Integer for INT and UINT, Short, Byte, Float, Boolean and
     * String. The write casts throw ClassCastException otherwise, and BOOLEAN, STRING and IPv4 use
     * only value1.
     */
    public Object value1, value2, value3, value4;

    @Override public int describeContents() {
        return 0;
    }

    /** Parcelable creator of Setting */
    public static final Creator<Setting> CREATOR = new Creator<Setting>() {
        @Override
        public Setting createFromParcel(Parcel in) {
            return new Setting(in);
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };

    /** Writes key, label, flags, group, unit and the values of the setting's type */
    @Override public void writeToParcel(Parcel dest, int flags) {
        // Shorts are widened to int here and narrowed back in the constructor.
        dest.writeInt(key);
        dest.writeString(label);
        dest.writeInt(this.flags);
        dest.writeInt(group);
        // Only the code is stored; on reading, an unlisted code gives a null unit.
        dest.writeInt(unit.code);

        // getType reads this.flags, which is already set, so the branch matches the one the
        // constructor takes.
        switch(getType()) {
            case UINT:
            case INT:
                dest.writeInt((int) value1);
                dest.writeInt((int) value2);
                dest.writeInt((int) value3);
                dest.writeInt((int) value4);
                break;
            case BOOLEAN:
                dest.writeByte((byte) ((boolean) value1 ? 1 : 0));
                break;
            case USHORT:
            case SHORT:
                // Unboxes the Short and widens it to int; the constructor casts it back to short.
                dest.writeInt((short) value1);
                dest.writeInt((short) value2);
                dest.writeInt((short) value3);
                dest.writeInt((short) value4);
                break;
            case UBYTE:
            case BYTE:
                dest.writeByte((byte) value1);
                dest.writeByte((byte) value2);
                dest.writeByte((byte) value3);
                dest.writeByte((byte) value4);
                break;
            case FLOAT:
                dest.writeFloat((float) value1);
                dest.writeFloat((float) value2);
                dest.writeFloat((float) value3);
                dest.writeFloat((float) value4);
                break;
            case IPv4:
            case STRING:
                dest.writeString((String) value1);
                break;
            default:
                break;
        }
    }

    /** Reads a setting written by writeToParcel */
    public Setting(Parcel in) {
        // Must read in exactly the order writeToParcel writes.
        key = (short) in.readInt();
        label = in.readString();
        flags = (short) in.readInt();
        group = (short) in.readInt();
        unit = MeasureUnit.fromCode((short) in.readInt());

        // flags has just been read, so getType picks the same branch the writer used.
        switch(getType()) {
            case UINT:
            case INT:
                value1 = in.readInt();
                value2 = in.readInt();
                value3 = in.readInt();
                value4 = in.readInt();
                break;
            case BOOLEAN:
                value1 = in.readByte()!=0;
                break;
            case USHORT:
            case SHORT:
                value1 = (short) in.readInt();
                value2 = (short) in.readInt();
                value3 = (short) in.readInt();
                value4 = (short) in.readInt();
                break;
            case UBYTE:
            case BYTE:
                value1 = in.readByte();
                value2 = in.readByte();
                value3 = in.readByte();
                value4 = in.readByte();
                break;
            case FLOAT:
                value1 = in.readFloat();
                value2 = in.readFloat();
                value3 = in.readFloat();
                value4 = in.readFloat();
                break;
            case IPv4:
            case STRING:
                value1 = in.readString();
                break;
            default:
                break;
        }
    }

    public Setting() {
    }

    /** Value type from the low 4 bits of the flags */
    public ValueType getType() {
        // Example: flags 0x0305 gives 5, which is FLOAT. Low-nibble values 10 to 15 go past the
        // ten constants and throw ArrayIndexOutOfBoundsException.
        return ValueType.values()[(byte)(flags & 0xf)];
    }

    /** Return extra 6 bitflags */
    public byte getExtra() {
        // Takes bits 8 to 13; for flags 0x0305 this gives 3.
        return (byte) ((flags & 0x3f00)>>>8);
    }

    /** Settings are equal when their keys match */
    @Override public boolean equals(Object o) {
        return o!=null&&o instanceof Setting && ((Setting)o).key==key;
    }

    /** Hashes the key alone, as equals compares it alone */
    @Override public int hashCode() {
        // Equal keys give equal hashes, as HashMap and HashSet require.
        return key;
    }
}
