/*
 * Unit tests that pin the WLR tag byte layout through TagParser and SettingAdapter.formatValue:
 * 84-byte setting records, a header that stores the product ID low byte first, and 36-byte group
 * records whose access byte must be a known code. Each parse takes the buffer plus a record count,
 * and parseEntries must read back the bytes that serializeEntry produces.
 */
package app.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.device.info.DeviceInfo;
import app.groups.AccessLevel;
import app.groups.DeviceGroup;
import app.setting.MeasureUnit;
import app.setting.Setting;
import app.setting.ValueType;
import app.ui.adapter.SettingAdapter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The tag layout rules the WLR read and write rest on. */
public class TagParserTest {

    private final TagParser parser = new TagParser();

    /**
     * Lays out one record: label from byte 0, flags at 16, group byte at 18, unit byte at 19 and
     * up to 64 value bytes from 20, which together fill exactly 84 bytes.
     */
    private static byte[] record(String label, int flags, int info0, int info1, byte[] values) {
        byte[] r = new byte[84];
        byte[] l = label.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(l, 0, r, 0, l.length);
        System.arraycopy(TagParser.shortToBytes((short) flags), 0, r, 16, 2);
        r[18] = (byte) info0;
        r[19] = (byte) info1;
        System.arraycopy(values, 0, r, 20, values.length);
        return r;
    }

    @Test
    public void entriesKeepOnlyVisibleOnesWithKeyFromRecordIndex() throws Exception {
        byte[] data = new byte[3 * 84];
        // value1 is read from offset 0 and value3 from offset 32 of the value area, so each value
        // slot here spans 16 bytes.
        byte[] ubyte = new byte[64];
        ubyte[0] = (byte) 200;
        ubyte[16] = 1;
        ubyte[32] = (byte) 250;
        ubyte[48] = 2;
        // This record's flags lack the 0x4000 bit that the other two records carry, so it is
        // dropped, but its index still counts toward the keys below.
        System.arraycopy(record("Hidden", 0x0002, 1, 0, new byte[64]), 0, data, 0, 84);
        // group and unit carry extra high bits that are masked off
        System.arraycopy(record("Interval", 0x4002, 0x12, 0x22, ubyte), 0, data, 84, 84);
        // text of 6 chars, limited to 4 by bits 8-13 of the flags
        System.arraycopy(record("Site", 0x4400, 3, 0, "Aarhus".getBytes(StandardCharsets.ISO_8859_1)),
                0, data, 168, 84);

        List<Setting> settings = parser.parseEntries(data, 3);

        assertEquals(2, settings.size());
        Setting interval = settings.get(0);
        // The key comes from the record index, not the kept position: 155 plus 21 per index, so
        // index 1 gives 176 and index 2 gives 197.
        assertEquals(155 + 21, interval.key);
        assertEquals("Interval", interval.label);
        assertEquals(ValueType.UBYTE, interval.getType());
        assertEquals(2, interval.group);
        assertEquals(MeasureUnit.SEC, interval.unit);
        assertEquals((byte) 200, interval.value1);
        assertEquals((byte) 250, interval.value3);
        Setting site = settings.get(1);
        assertEquals(155 + 42, site.key);
        assertEquals("Aarh", site.value1.toString());
    }

    @Test
    public void unsignedTypesAreShownUnsigned() {
        SettingAdapter adapter = new SettingAdapter(null, null);
        Setting s = new Setting();
        s.flags = 0x4002;
        s.value1 = (byte) -56;
        // The low flag bits pick the type: (byte) -56 prints as 256 - 56 = 200, short -1 as 65535
        // and int -1 as 4294967295, while type 0x07 keeps the sign.
        assertEquals("200", adapter.formatValue(s));
        s.flags = 0x4003;
        s.value1 = (short) -1;
        assertEquals("65535", adapter.formatValue(s));
        s.flags = 0x4004;
        s.value1 = -1;
        assertEquals("4294967295", adapter.formatValue(s));
        s.flags = 0x4007;
        s.value1 = (short) -1;
        assertEquals("-1", adapter.formatValue(s));
    }

    @Test
    public void serializedEntryReadsBackAndPutsValueAfterHeaderBlocks() throws Exception {
        Setting s = new Setting();
        s.key = 197;
        s.label = "Gain";
        s.flags = 0x4005;
        s.group = 2;
        s.unit = MeasureUnit.G;
        s.value1 = 1.5f;
        s.value2 = 0f;
        s.value3 = 4f;
        s.value4 = 0.5f;

        byte[] entry = parser.serializeEntry(s);

        assertEquals(84, entry.length);
        assertEquals(2, entry[18]);
        assertEquals(MeasureUnit.G.code, entry[19]);
        byte[] value = new byte[4];
        System.arraycopy(entry, 20, value, 0, 4);
        assertArrayEquals(TagParser.floatToBytes(1.5f), value);
        // The serialized record is parsed with a count of 1 and must return the label and values,
        // including value3 and value4 from later slots.
        Setting back = parser.parseEntries(entry, 1).get(0);
        assertEquals("Gain", back.label);
        assertEquals(1.5f, back.value1);
        assertEquals(4f, back.value3);
        assertEquals(0.5f, back.value4);
    }

    @Test
    public void headerAndGroupsAreReadAndBadCodesRejected() throws Exception {
        // Header layout: byte 0 update status, bytes 1-2 the product ID low byte first (0x34, 0x12
        // give 0x1234), name from byte 4, group count at 36, parameter count at 40.
        byte[] header = new byte[380];
        header[0] = 3;
        header[1] = 0x34;
        header[2] = 0x12;
        header[3] = 2;
        System.arraycopy("WLR".getBytes(StandardCharsets.ISO_8859_1), 0, header, 4, 3);
        header[36] = 1;
        header[40] = 7;
        DeviceInfo info = parser.parseHeader(header);
        assertEquals(0x1234, info.productId);
        assertEquals(3, info.updateStatus);
        assertEquals("WLR", info.deviceName);
        assertEquals(1, info.numberOfGroups);
        assertEquals(7, info.numberOfParameters);

        // A byte 3 of 2 is accepted; 3 makes parseHeader throw IllegalArgumentException.
        header[3] = 3;
        assertThrows(IllegalArgumentException.class, () -> parser.parseHeader(header));

        byte[] group = new byte[36];
        // Byte 2 of a group record is its access code, 1 meaning RESTRICTED; code 2 is rejected.
        group[2] = 1;
        System.arraycopy("Service".getBytes(StandardCharsets.ISO_8859_1), 0, group, 4, 7);
        DeviceGroup parsed = parser.parseRecords(group, 1).get(0);
        assertEquals(AccessLevel.RESTRICTED, parsed.access);
        assertEquals("Service", parsed.name);
        group[2] = 2;
        assertThrows(IllegalArgumentException.class, () -> parser.parseRecords(group, 1));
    }
}
