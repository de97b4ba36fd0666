package com.alrora.nfclib.wlrii;

import app.setting.FieldType;
import app.setting.ValueType;

/**
 * Packs one setting's metadata into a 16-bit value: bit 15 read-only, bit 14 visible, bits 8–13
 * value length, bits 4–7 GUI control type, bits 0–3 data type.
 */
public class MetaDataBuilder {

    /**
     * Zero means read/write, hidden, length 0, control and data type 0.
     */
    short metadata = 0;

    /**
     *  Data is readable and writeable with authorization
     */
    MetaDataBuilder setReadWrite()
    {
        // Clear first bit - read/write
        metadata &= ~0b1000_0000_0000_0000;
        return this;
    }

    /**
     * Data is only readable, but not writeable
     */
    MetaDataBuilder setReadOnly()
    {
        // Set first bit - read only
        metadata |= 0b1111_1111_1111_1111_1000_0000_0000_0000;
        // The literal is a 32-bit int whose low 16 bits are 0x8000, and the compound assignment
        // narrows to short, so only bit 15 ends up set.
        return this;
    }

    /**
     * Data is visible to GUI
     */
    MetaDataBuilder setVisible()
    {
        // Set second bit
        metadata |= 0b0100_0000_0000_0000;
        return this;
    }

    /**
     * Set length of value (max length is 63 bytes)
     */
    MetaDataBuilder setValueLength(byte length)
    {
        if (length > 0b111111)
        {
            throw new IllegalArgumentException("The length may not be more than 0b111111 = 63 bytes, " +
                    "parameter length is " + length);
        }

        // Remove value length first
        metadata &= ~0b00111111_00000000;
        // Example: length 10 gives 10 << 8 = 0x0A00, which lands in bits 8–13.
        metadata = (short) ((length << 8) | metadata);
        return this;
    }

    /**
     * Set GUI Control type
     */
    MetaDataBuilder setGUIControlType(FieldType control)
    {
        // Remove control type first
        metadata &= ~0b00000000_11110000;
        // The mask clears bits 4–7 first, so a previously set control type does not mix with the
        // new one.
        metadata = (short) (control.ordinal() << 4 | metadata);
        return this;
    }

    /**
     * Set data type
     */
    MetaDataBuilder setDataType(ValueType type)
    {
        // Remove data type first
        metadata &= ~0b01111;
        // The mask clears bits 0–3 first, so a previously set data type does not mix with the new
        // one.
        metadata = (short) (type.ordinal() | metadata);
        return this;
    }

    public short build()
    {
        return metadata;
    }
}
