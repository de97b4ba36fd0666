/*
 * Value types chosen by ordinal in Setting.getType, so constant order matters; the byte is
 * discarded.
 */
package app.setting;

public enum ValueType {
    STRING((byte)0x00),
    IPv4((byte)0x01),
    UBYTE((byte)0x02),
    USHORT((byte)0x03),
    UINT((byte)0x04),
    FLOAT((byte)0x05),
    BYTE((byte)0x06),
    SHORT((byte)0x07),
    INT((byte)0x08),
    BOOLEAN((byte)0x09);

    ValueType(byte value) {

    }
}
