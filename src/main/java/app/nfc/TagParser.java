/*
 * Decodes and encodes the fixed byte layouts of the tag's memory. parseHeader turns a 380-byte
 * header into a DeviceInfo, parseEntries turns 84-byte setting records into Setting objects,
 * parseRecords turns 36-byte group records into DeviceGroup objects, and serializeEntry builds an
 * 84-byte record back from a Setting. The parse methods work on a buffer that has already been
 * read, along with a record count. They never talk to the tag themselves. All multi-byte numbers
 * are little-endian and go through the static helpers at the end. Text is Windows-1252 and ends at
 * the first zero byte.
 */
package app.nfc;

import app.device.info.DeviceInfo;
import app.device.info.UpdateStatus;
import app.groups.AccessLevel;
import app.groups.DeviceGroup;
import app.setting.MeasureUnit;
import app.setting.Setting;
import app.setting.ValueType;

import dk.dravavia.nfctool.util.Converter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Knows how to parse the NFC tag's data structures
 */
public class TagParser implements Transport {

    /**
     * Device Info parser
     */
    public DeviceInfo parseHeader(byte[] readData) throws UnsupportedEncodingException {
        // Fields sit back to back at offsets 0 (flags), 4 (name), 20 (serial), 32 (extra info), 36
        // (group count), 40 (parameter count), then 44, 60, 316, 332, 348 and 364 for the trailing
        // blocks. readData must therefore hold at least 380 bytes, or the array copies throw
        // IndexOutOfBoundsException.
        DeviceInfo deviceInfo = new DeviceInfo();

        // The six trailing buffers are copied and decoded below, but their results are not stored
        // in deviceInfo.
        byte[] bytesFlags = new byte[4], bytesDeviceName = new byte[16], bytesSerialNumber = new byte[12], bytesExtraInfo = new byte[4], bytesNoOfGroups = new byte[4], bytesNoOfParams = new byte[4], bytesRestP1 = new byte[16], bytesRestP2 = new byte[256], bytesRestP3 = new byte[16], bytesRestP4 = new byte[16], bytesRestP5 = new byte[16], bytesRestP6 = new byte[16];

        // Running read offset, advanced by each field's length after its copy.
        int i = 0;
        System.arraycopy(readData, i, bytesFlags, 0, bytesFlags.length);
        i += bytesFlags.length;

        System.arraycopy(readData, i, bytesDeviceName, 0, bytesDeviceName.length);
        i += bytesDeviceName.length;

        System.arraycopy(readData, i, bytesSerialNumber, 0, bytesSerialNumber.length);
        i += bytesSerialNumber.length;

        System.arraycopy(readData, i, bytesExtraInfo, 0, bytesExtraInfo.length);
        i += bytesExtraInfo.length;

        System.arraycopy(readData, i, bytesNoOfGroups, 0, bytesNoOfGroups.length);
        i += bytesNoOfGroups.length;

        System.arraycopy(readData, i, bytesNoOfParams, 0, bytesNoOfParams.length);
        i += bytesNoOfParams.length;

        System.arraycopy(readData, i, bytesRestP1, 0, bytesRestP1.length);
        i += bytesRestP1.length;

        System.arraycopy(readData, i, bytesRestP2, 0, bytesRestP2.length);
        i += bytesRestP2.length;

        System.arraycopy(readData, i, bytesRestP3, 0, bytesRestP3.length);
        i += bytesRestP3.length;

        System.arraycopy(readData, i, bytesRestP4, 0, bytesRestP4.length);
        i += bytesRestP4.length;

        System.arraycopy(readData, i, bytesRestP5, 0, bytesRestP5.length);
        i += bytesRestP5.length;

        // Last field, so i is not advanced; this copy ends at byte 380.
        System.arraycopy(readData, i, bytesRestP6, 0, bytesRestP6.length);

        // Example: flag bytes {0x05, 0x34, 0x12, 0x01} give 0x01123405, so productId is 0x1234
        // (bytes 1 and 2), updateStatus is 5 (byte 0), and newStatus is 1 (byte 3).
        int flags = bytesToInt(bytesFlags);
        deviceInfo.productId = ((flags & 0xffff00) >>> 8);
        deviceInfo.updateStatus = (byte) (flags & 0xff);
        // The top byte is kept as a signed byte, so codes 0x80 and above come out negative and
        // fail the range check below.
        byte newStatus = (byte) ((flags >>> 8*3) & 0xff);

        // Checking bounds before indexing the enum values turns an unknown code into an
        // IllegalArgumentException that names the bad value, instead of an
        // ArrayIndexOutOfBoundsException.
        if (newStatus >= UpdateStatus.values().length || newStatus < 0) {
            throw new IllegalArgumentException("Unable to convert " + newStatus + " to a Flag");
        }

        UpdateStatus updateStatus = UpdateStatus.values()[newStatus];

        deviceInfo.deviceName = bytesToString(bytesDeviceName);
        deviceInfo.serialNumber = bytesToString(bytesSerialNumber);
        deviceInfo.extraInfo = bytesToString(bytesExtraInfo);
        deviceInfo.numberOfGroups = bytesToInt(bytesNoOfGroups);
        deviceInfo.numberOfParameters = bytesToInt(bytesNoOfParams);

        bytesToString(bytesRestP1);
        bytesToString(bytesRestP2);
        bytesToString(bytesRestP3);
        bytesToString(bytesRestP4);
        bytesToString(bytesRestP5);
        bytesToString(bytesRestP6);

        return deviceInfo;
    }

    /*
     * SETTINGS: Read Device Settings
     */

    /**
     * Settings parser
     */
    public List<Setting> parseEntries(byte[] readData, int length) throws UnsupportedEncodingException {
        // Reads length records, record i starting at i * 84, so readData must hold at least length
        // * 84 bytes. Entries whose flags lack bit 0x4000 are dropped, so the returned list can be
        // shorter than length.
        ArrayList<Setting> settings = new ArrayList<Setting>();

        for (int i = 0; i < length; i++) {
            byte[] bytesName = new byte[16], bytesFlags = new byte[2], bytesInfo = new byte[2], bytesDefValue = new byte[64], bytesMinValue = new byte[16], bytesMaxValue = new byte[16], bytesStepIncrement = new byte[16];
            // Inside a record: name at 0-15, flags at 16-17, info at 18-19, default value from 20,
            // min from 36, max from 52, step from 68.
            int offset = i * 84;

            System.arraycopy(readData, offset, bytesName, 0, bytesName.length);
            offset += bytesName.length;

            System.arraycopy(readData, offset, bytesFlags, 0, bytesFlags.length);
            offset += bytesFlags.length;

            System.arraycopy(readData, offset, bytesInfo, 0, bytesInfo.length);
            offset += bytesInfo.length;

            Setting setting = new Setting();
            // The key steps by 21 per record index, which is the 84-byte record length in 4-byte
            // blocks: record 0 gets 155, record 2 gets 161. Skipped records still use up their
            // index.
            setting.key = (short) (155 + (i*21));
            setting.label = bytesToString(bytesName);
            setting.flags = bytesToShort(bytesFlags);
            // Group is the low nibble of info byte 0. Unit is the low 5 bits of info byte 1, so
            // its code is always in 0..31.
            setting.group = Converter.byteAsShort(Byte.valueOf((byte) (bytesInfo[0] & 0xf)));

            setting.unit = MeasureUnit.fromCode((short)(bytesInfo[1] & 0x1f));

            // The default is always copied as 64 bytes, but the offset moves only 16. For numeric
            // types the buffer overlaps min, max and step, and only its first bytes are decoded.
            // For text types all 64 bytes can hold text.
            System.arraycopy(readData, offset, bytesDefValue, 0, bytesDefValue.length);
            offset += 16;

            // For STRING and IPv4 the min, max and step buffers stay all zero, and the string
            // cases below never read them.
            if (setting.getType() != ValueType.STRING && setting.getType() != ValueType.IPv4) {

                System.arraycopy(readData, offset, bytesMinValue, 0, bytesMinValue.length);
                offset += 16;

                System.arraycopy(readData, offset, bytesMaxValue, 0, bytesMaxValue.length);
                offset += 16;

                System.arraycopy(readData, offset, bytesStepIncrement, 0, bytesStepIncrement.length);
            }

            // Flag bit 0x4000 decides inclusion: flags 0x4105 are kept and 0x0105 are skipped.
            switch ((short)(setting.flags & 0x4000)) {
                case 0x4000:
                    // only entries with flag 0x4000 are added
                    switch (setting.getType()) {
                        case STRING: {
                            setting.value1 = bytesToString(bytesDefValue);
                            // The text is cut to the shorter of getExtra() and its own length. For
                            // example, "Pump A1" with extra 4 becomes "Pump".
                            int max = setting.getExtra() < ((String) setting.value1).length() ? setting.getExtra() : ((String) setting.value1).length();
                            setting.value1 = setting.value1.toString().subSequence(0, max);
                            break;
                        }
                        case IPv4: {
                            int end = 0;
                            // Scans up to the first zero byte, or the whole 64 bytes if there is
                            // none, the same way bytesToString does.
                            while (end < bytesDefValue.length && bytesDefValue[end] != 0)
                                end++;
                            setting.value1 = new String(bytesDefValue, 0, end, "Windows-1252");
                            int count = ((String) setting.value1).split("\\.").length;
                            int max = setting.getExtra() < ((String) setting.value1).length() ? setting.getExtra() : ((String) setting.value1).length();
                            setting.value1 = setting.value1.toString().subSequence(0, max);
                            break;
                        }
                        case UBYTE:
                        case BYTE:
                            // single byte values
                            setting.value1 = bytesDefValue[0];
                            setting.value2 = bytesMinValue[0];
                            setting.value3 = bytesMaxValue[0];
                            setting.value4 = bytesStepIncrement[0];
                            break;
                        case USHORT:
                        case SHORT:
                            // 16 bit values
                            setting.value1 = bytesToShort(bytesDefValue);
                            setting.value2 = bytesToShort(bytesMinValue);
                            setting.value3 = bytesToShort(bytesMaxValue);
                            setting.value4 = bytesToShort(bytesStepIncrement);
                            break;
                        case UINT:
                        case INT:
                            // 32 bit values
                            setting.value1 = bytesToInt(bytesDefValue);
                            setting.value2 = bytesToInt(bytesMinValue);
                            setting.value3 = bytesToInt(bytesMaxValue);
                            setting.value4 = bytesToInt(bytesStepIncrement);
                            break;
                        case FLOAT:
                            // float values
                            setting.value1 = bytesToFloat(bytesDefValue);
                            setting.value2 = bytesToFloat(bytesMinValue);
                            setting.value3 = bytesToFloat(bytesMaxValue);
                            setting.value4 = bytesToFloat(bytesStepIncrement);
                            break;
                        case BOOLEAN:
                            // boolean value
                            setting.value1 = bytesDefValue[0] == 0 ? false : true;
                            break;
                        default:
                            // unknown type: no values
                            setting.value1 = null;
                            setting.value3 = null;
                            setting.value2 = null;
                            setting.value4 = null;
                            break;
                    }

                    settings.add(setting);
                    break;
                default:
                    break;
            }
        }

        return settings;
    }

    public List<DeviceGroup> parseRecords(byte[] readData, int length) throws UnsupportedEncodingException {
        // Record i starts at i * 36: 2 leading bytes, then a 2-byte access level, then a 32-byte
        // name. readData must hold length * 36 bytes.
        ArrayList<DeviceGroup> groups = new ArrayList<DeviceGroup>();

        for (int i = 0; i < length; i++) {
            byte[] bytesEmpty = new byte[2],
                    bytesAccess = new byte[2],
                    bytesName = new byte[32];
            int offset = i * 36;

            System.arraycopy(readData, offset, bytesEmpty, 0, bytesEmpty.length);
            offset += bytesEmpty.length;

            System.arraycopy(readData, offset, bytesAccess, 0, bytesAccess.length);
            offset += bytesAccess.length;

            System.arraycopy(readData, offset, bytesName, 0, bytesName.length);

            DeviceGroup group = new DeviceGroup();
            bytesToShort(bytesEmpty);
            short access = bytesToShort(bytesAccess);

            // The access short indexes AccessLevel.values() directly, so 0 maps to the first
            // constant. A negative or too-large value throws, naming the number.
            if (access >= AccessLevel.values().length || access < 0) {
                throw new IllegalArgumentException("Unable to convert " + access + " to an AccessLevel");
            }

            group.access = AccessLevel.values()[access];
            group.name = bytesToString(bytesName);

            groups.add(group);
        }

        return groups;
    }

    /**
     *
     * @param setting the setting to serialize
     * @return byte array of 84 bytes, ready for transfer
     */
    public byte[] serializeEntry(Setting setting) throws UnsupportedEncodingException {
        // Fills the same 84-byte layout parseEntries reads. Bytes that no field covers stay zero,
        // which also pads unused value bytes.
        byte[] endData = new byte[84];

        byte[] bytesDefValue = new byte[64],
                bytesMinValue = new byte[16],
                bytesMaxValue = new byte[16],
                bytesStepIncrement = new byte[16];

        // Each value must have the boxed type parseEntries stores for its value type (Byte, Short,
        // Integer, Float, Boolean, String), or the casts throw ClassCastException.
        switch (setting.getType()) {
            case STRING:
            case IPv4:
                // The encoded text has to fit the 64-byte buffer. Longer text makes arraycopy
                // throw IndexOutOfBoundsException.
                byte[] bytesToConvert = ((String)setting.value1).getBytes("Windows-1252");
                System.arraycopy(bytesToConvert, 0, bytesDefValue, 0, bytesToConvert.length);
                break;
            case UBYTE:
            case BYTE:
                bytesDefValue[0] = (Byte) setting.value1;
                bytesMinValue[0] = (Byte) setting.value2;
                bytesMaxValue[0] = (Byte) setting.value3;
                bytesStepIncrement[0] = (Byte) setting.value4;
                break;
            case USHORT:
            case SHORT:
                // The casts unbox through Short, so value1 to value4 must be Short objects here,
                // as parseEntries leaves them.
                System.arraycopy(shortToBytes((short) setting.value1), 0, bytesDefValue, 0, 2);
                System.arraycopy(shortToBytes((short) setting.value2), 0, bytesMinValue, 0, 2);
                System.arraycopy(shortToBytes((short) setting.value3), 0, bytesMaxValue, 0, 2);
                System.arraycopy(shortToBytes((short) setting.value4), 0, bytesStepIncrement, 0, 2);
                break;
            case UINT:
            case INT:
                System.arraycopy(intToBytes((int) setting.value1), 0, bytesDefValue, 0, 4);
                System.arraycopy(intToBytes((int) setting.value2), 0, bytesMinValue, 0, 4);
                System.arraycopy(intToBytes((int) setting.value3), 0, bytesMaxValue, 0, 4);
                System.arraycopy(intToBytes((int) setting.value4), 0, bytesStepIncrement, 0, 4);
                break;
            case FLOAT:
                System.arraycopy(floatToBytes((float) setting.value1), 0, bytesDefValue, 0, 4);
                System.arraycopy(floatToBytes((float) setting.value2), 0, bytesMinValue, 0, 4);
                System.arraycopy(floatToBytes((float) setting.value3), 0, bytesMaxValue, 0, 4);
                System.arraycopy(floatToBytes((float) setting.value4), 0, bytesStepIncrement, 0, 4);
                break;
            case BOOLEAN:
                bytesDefValue[0] = (byte) (((Boolean)setting.value1) ? 1 : 0);
                break;
            default:
                break;
        }

        // The name is written from byte 0 and read back by parseEntries from bytes 0-15, ending at
        // the first zero byte.
        byte[] bytesName = setting.label.getBytes("Windows-1252");
        System.arraycopy(bytesName, 0, endData, 0, bytesName.length);
        short flags = setting.flags;
        if (setting.getType() == ValueType.STRING || setting.getType() == ValueType.IPv4) {
            // Bits 8 to 13 take the value's current length, as updateTextLength writes it to the tag.
            flags = (short) (flags & ~0x3f00 | ((String) setting.value1).length() << 8);
        }
        System.arraycopy(shortToBytes(flags), 0, endData, 16, 2);
        // Only the low byte of each little-endian pair is copied, so the full low byte of group
        // lands at 18 and of the unit code at 19. parseEntries reads back only the low nibble and
        // the low 5 bits.
        System.arraycopy(shortToBytes((short) (byte) setting.group), 0, endData, 18, 1);
        System.arraycopy(shortToBytes((short) (byte) setting.unit.code), 0, endData, 19, 1);

        // Numeric types fill four 16-byte slots (20, 36, 52, 68). Text fills one 64-byte slot from
        // 20 to 83.
        if (setting.getType() != ValueType.STRING && setting.getType() != ValueType.IPv4) {
            System.arraycopy(bytesDefValue, 0, endData, 20, 16);
            System.arraycopy(bytesMinValue, 0, endData, 36, 16);
            System.arraycopy(bytesMaxValue, 0, endData, 52, 16);
            System.arraycopy(bytesStepIncrement, 0, endData, 68, 16);
        } else {
            System.arraycopy(bytesDefValue, 0, endData, 20, 64);
        }

        return endData;
    }

    /**
     * Little-endian, matching bytesToFloat: 1.0f becomes {0x00, 0x00, 0x80, 0x3F}.
     */
    public static byte[] floatToBytes(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    /**
     * Little-endian: 513 becomes {0x01, 0x02, 0x00, 0x00}.
     */
    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Little-endian two-byte form, lowest byte first.
     */
    public static byte[] shortToBytes(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    /**
     * Reinterprets the four little-endian bytes as IEEE 754 bits, with no numeric conversion.
     */
    public static float bytesToFloat(byte[] bytes) {
        return Float.intBitsToFloat(bytesToInt(bytes));
    }

    /**
     * Reads only bytes 0-3, which is why the 16- and 64-byte field buffers can be passed in whole.
     * Masking with 0xff stops sign extension: {0x01, 0x02, 0, 0} gives 513, and {0xFF, 0xFF, 0xFF,
     * 0xFF} gives -1.
     */
    public static int bytesToInt(byte[] bytes) {
        return
                ((bytes[3] & 0xff) << 24) |
                        ((bytes[2] & 0xff) << 16) |
                        ((bytes[1] & 0xff) << 8) |
                        (bytes[0] & 0xff);
    }

    /**
     * The result is signed: {0xFF, 0x7F} gives 32767 and {0xFF, 0xFF} gives -1. Callers that index
     * arrays with it must reject negatives.
     */
    public static short bytesToShort(byte[] bytes) {
        return (short)(
                ((bytes[1] & 0xff) << 8) |
                (bytes[0] & 0xff));
    }

    /**
     * Stops at the first zero byte; with no zero byte the whole array is decoded. An all-zero
     * field yields an empty string, not null.
     */
    public static String bytesToString(byte[] data) throws UnsupportedEncodingException {
        int length = 0;
        for (byte b : data) {
            if (b == 0)
                break;
            length++;
        }

        return new String(data, 0, length, "Windows-1252");
    }
}
