package app.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.TagLostException;
import android.os.Handler;
import android.os.HandlerThread;

import app.device.info.DeviceInfo;
import app.device.info.UpdateStatus;
import app.groups.DeviceGroup;
import app.setting.Setting;
import app.setting.ValueType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the tag in 4-byte blocks through reader and writer. Every listener is optional:
 * when the listener an error goes to is null, the error is dropped silently.
 */
public class NfcTagReader {

    // Size of the memory buffer read from the tag.
    private static final int MEMORY_BYTES = 620;
    // Groups start block.
    private static final int GROUP_START_BLOCK = 11;

    /**
     * Current tag being read
     */
    public DeviceInfo currentTag;
    public Handler handler;
    public NfcAdapter nfcAdapter;
    public Activity activity;

    public Transport transport;
    public BlockReader reader;

    public BlockWriter writer;
    public ValueListener<DeviceInfo> tagListener;
    public ProgressListener statusListener;
    public ErrorListener errorListener;
    public ResultListener resultListener;
    public CountListener parseErrorListener;
    public EntryListener listener;


    public NfcTagReader() {
        // This must stay a TagParser, because readTag and writeSetting cast transport to it.
        transport = new TagParser();

        /* background thread for tag operations */
        HandlerThread handlerThread = new HandlerThread(NfcTagReader.class.getSimpleName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }


    /**
     * Reads the tag memory; for the EF region additional block ranges are read.
     */
    public final byte[] readMemory(MemoryRegion region) throws IOException {

        byte[] data;
        int startBlock;

        // Layout: bytes 0-43 hold blocks 0-10. For EF, blocks 2020-2023, 1952-2015, 160-163,
        // 181-184, 202-205 and 223-226 follow in that order, up to byte 379. Bytes not filled stay
        // zero, so NT leaves bytes 44-619 at zero.
        data = new byte[MEMORY_BYTES];

        startBlock = 0;

        // connect to NFC tag and read data into data buffer
        final int HEADER_BLOCKS = 11;
        // Closing first lets connect start fresh, whatever state the previous operation left the
        // connection in.
        reader.tag.close();
        reader.tag.connect();
        // Blocks 0-10 end where GROUP_START_BLOCK begins, so the group area follows straight
        // after them.
        for (int i = 0; i < HEADER_BLOCKS; i++) {
            byte[] content = reader.readBlock((short) (startBlock + i));
            // Each block is taken to be 4 bytes. A longer one would run into the next slot.
            System.arraycopy(content, 0, data, i * 4, content.length);
        }

        if (region.equals(MemoryRegion.EF)) {

            byte[] content;
            int blocks;

            // Blocks 2020 to 2023
            startBlock = 2020;
            blocks = 4;

            for (int i = 0; i < blocks; i++) {
                content = reader.readBlock((short) (startBlock + i));
                System.arraycopy(content, 0, data, 44 + (i * 4), content.length);
            }

            // Blocks 1952 to 2015
            startBlock = 1952;
            blocks = 64;

            for (int i = 0; i < blocks; i++) {
                content = reader.readBlock((short) (startBlock + i));
                System.arraycopy(content, 0, data, 60 + (i * 4), content.length);
            }

            // Blocks 160 to 163
            startBlock = 160;
            blocks = 4;

            for (int i = 0; i < blocks; i++) {
                content = reader.readBlock((short) (startBlock + i));
                System.arraycopy(content, 0, data, 316 + (i * 4), content.length);
            }

            // Blocks 181 to 184
            startBlock = 181;
            blocks = 4;

            for (int i = 0; i < blocks; i++) {
                content = reader.readBlock((short) (startBlock + i));
                System.arraycopy(content, 0, data, 332 + (i * 4), content.length);
            }

            // Blocks 202 to 205
            startBlock = 202;
            blocks = 4;

            for (int i = 0; i < blocks; i++) {
                content = reader.readBlock((short) (startBlock + i));
                System.arraycopy(content, 0, data, 348 + (i * 4), content.length);
            }

            // Blocks 223 to 226
            startBlock = 223;
            blocks = 4;

            for (int i = 0; i < blocks; i++) {
                content = reader.readBlock((short) (startBlock + i));
                System.arraycopy(content, 0, data, 364 + (i * 4), content.length);
            }
        }

        return data;
    }

    /*
     * Reads the device data: 21 blocks (84 bytes) per parameter, starting at block 155.
     */
    public final byte[] readSettings() throws IOException {

        // Block Start Address
        short startBlock = 155;

        // Example: 3 parameters give 63 blocks (252 bytes), read from block 155 to 217. A negative
        // or too large count throws IllegalArgumentException, which readTag reports as code 45.
        short noBlocks = blockCount(currentTag.numberOfParameters, 21, startBlock);

        byte[] devices = new byte[noBlocks * 4];

        // connect to NFC tag and read device data into buffer
        reader.tag.close();
        reader.tag.connect();

        // Read all device data blocks.
        for (int i = 0; i < noBlocks; i++) {
            // blockCount keeps the last address at or below Short.MAX_VALUE, so this short never
            // wraps.
            byte[] data = reader.readBlock(startBlock++);
            System.arraycopy(data, 0, devices, i * 4, data.length);
        }

        return devices;
    }


    /**
     * Reads header, groups and settings and assigns the settings to their groups.
     */
    public void readTag(MemoryRegion region) {
        try {
            // read tag/device
            byte[] memory = readMemory(region);
            // The header must be parsed first, because readGroups and readSettings size their
            // reads from the counts it sets. currentTag is replaced even if a later step throws,
            // and tagListener is then not called.
            currentTag = ((TagParser) transport).parseHeader(memory);

            // Read group data from tag after header.
            byte[] data = readGroups();
            int size = currentTag.numberOfGroups;
            List<DeviceGroup> groups = ((TagParser) transport).parseRecords(data, size);

            // Read devices data from tag.
            data = readSettings();
            int count = currentTag.numberOfParameters;
            List<Setting> measurements = ((TagParser) transport).parseEntries(data, count);

            int cnt = 0;

            for (DeviceGroup group : groups) {
                List<Setting> items = new ArrayList<>();

                for (Setting measurement : measurements) {

                    // group is 1-based and is matched against list position. Settings with group
                    // 0, or a group beyond the number of groups, end up in no group.
                    if (measurement.group == cnt + 1) {
                        items.add(measurement);

                        byte length = measurement.getExtra();
                        String value = measurement.value1.toString();

                        @SuppressWarnings("unused")
                        String message = "CSI R2 readDeviceData() - Add Setting            Addr: " +
                                measurement.key + " / Group: " + measurement.group + " / Header: " + measurement.label
                                + " / Value:" + value + " / Length:" + length + " / Type:" + measurement.getType();
                    }
                }

                group.devices = items;
                cnt++;
            }

            currentTag.groups = groups;
            if (tagListener != null) {
                tagListener.onValue(currentTag);
            }
        } catch (UnsupportedEncodingException e) {
            if (parseErrorListener == null) {
                return;
            }

            parseErrorListener.onCount(44);
        }
        catch (IllegalArgumentException e) {
            if (parseErrorListener == null) {
                return;
            }

            parseErrorListener.onCount(45);
        }
        catch (TagLostException e) {
            if (resultListener == null) {
                return;
            }

            resultListener.onResult(43);
        } catch (Exception e) {
            if (resultListener == null) {
                return;
            }

            resultListener.onResult(-1);
        }
    }

    public final byte[] readGroups() throws IOException {

        // Example: 4 groups give 36 blocks (144 bytes), blocks 11 to 46.
        short noBlocks = blockCount(currentTag.numberOfGroups, 9, GROUP_START_BLOCK);
        byte[] groups = new byte[noBlocks * 4];
        short startBlock = GROUP_START_BLOCK;

        // Connect to NFC tag and read groups into the buffer.
        reader.tag.close();
        reader.tag.connect();

        // Read the group blocks
        for (int i = 0; i < noBlocks; i++) {
            byte[] data = reader.readBlock(startBlock++);
            System.arraycopy(data, 0, groups, i * 4, data.length);
        }

        return groups;
    }


    /**
     * Returns the number of blocks for the given entry count, which must fit in the
     * block address range starting at startBlock.
     */
    private static short blockCount(int count, int blocksPerEntry, int startBlock) {
        // Requires blocksPerEntry > 0. The bound keeps count * blocksPerEntry at or below 32768 -
        // startBlock. For startBlock 155 and 21 blocks per entry, that allows 1553 entries, ending
        // at block 32767.
        if (count < 0 || count > (Short.MAX_VALUE + 1 - startBlock) / blocksPerEntry) {
            throw new IllegalArgumentException("Invalid entry count: " + count);
        }
        // For startBlock of 1 or more, the product is at most 32767, so the cast cannot wrap.
        return (short) (count * blocksPerEntry);
    }


    /**
     * Writes the configuration block (block 0) of the tag.
     *
     * @param version first byte of the block
     * @param noGroups the number of groups to write to tag
     */
    public void writeConfig(byte version, short noGroups) {

        try {
            // Block 0 holds the version, the group count low byte then high byte, and then the
            // update status. Example: 0x0102 groups gives 0x02, 0x01.
            byte[] buffer = {version, (byte) (noGroups & 0xff), (byte) (noGroups >>> 8 & 0xff),
                    UpdateStatus.UPDATES_NOT_READ_BY_APP.code};
            writer.tag.close();
            writer.tag.connect();
            writer.writeBlock((short) 0, buffer);
        } catch (IOException e) {
            if (errorListener == null) {
                return;
            }
            errorListener.onError(40);
        }
    }

    /**
     * Notifies implementer of current tag reading status.
     *
     * @param status current tag reading status.
     */
    public void notifyStatus(int status) {
        if (statusListener != null) {
            statusListener.onProgress(status);
        }
    }

    /**
     * Writes a single setting to the tag.
     *
     */
    public void writeSetting(Setting setting) {
        try {
            // Create 64 bytes.
            byte[] settings = new byte[64];

            byte[] entry = ((TagParser) transport).serializeEntry(setting);
            ValueType type = setting.getType();
            // serializeEntry must return at least 84 bytes, and bytes 20-83 form the 64-byte value. A
            // shorter array throws an unchecked exception that is not caught here.
            System.arraycopy(entry, 20, settings, 0, 64);
            // The value starts one block after the block updateTextLength writes, which is key +
            // 4.
            short startBlock = (short) (setting.key + 5);
            byte length = setting.getType() == ValueType.STRING || setting.getType() == ValueType.IPv4
                    ? (byte) ((String) setting.value1).length() : (byte) 0;
            String value = setting.value1.toString();

            @SuppressWarnings("unused")
            String message = "CSI W3 writeSetting() -                       AddrPos: " + setting.key
                    + " / Group: " + setting.group + " / Header: " + setting.label + " / Value:" + value + " / Length:"
                    + length + " / Type:" + setting.getType();

            byte result = writer.writeData(startBlock, settings, type);
            if (listener != null) {
                // Only reached when the write returns. The result is passed on as given.
                listener.onEntryWritten(setting, result);
            }
        } catch (UnsupportedEncodingException e) {
            if (parseErrorListener == null) {
                return;
            }
            parseErrorListener.onCount(44);
        } catch (TagLostException e) {
            if (errorListener == null) {
                return;
            }
            errorListener.onError(43);
        } catch (IOException e) {
            if (errorListener == null) {
                return;
            }
            errorListener.onError(41);
        }
    }

    /**
     * Updates the text length.
     */
    @SuppressWarnings("unused")
    public void updateTextLength(Setting setting, byte textLength) {
        try {
            // Create 4 bytes.
            byte[] bytes = new byte[4];

            short flags = setting.flags;
            bytes[0] = (byte) flags;
            // Keeps the top two bits of the flags' high byte and puts textLength in the low six.
            // Example: flags 0xC5AB with textLength 10 gives 0xCA. Only a textLength of 0 to 63
            // leaves those top bits as they were.
            bytes[1] = (byte) ((flags & ~0x3f00) >>> 8 | textLength);
            // Only the low 8 bits of group are written.
            bytes[2] = (byte) setting.group;
            bytes[3] = (byte) setting.unit.code;

            @SuppressWarnings("unused")
            String message = "CSI W2 updateTextLength()-                       Addr: " + setting.key + " / Group: " +
                    setting.group + " / Header: " + setting.label + " / Value:" + setting.value1 + " / Length:" + textLength + " / Type:" + setting.getType();

            short startBlock = (short)(setting.key + 4);

            writer.tag.close();
            writer.tag.connect();
            writer.writeBlock(startBlock, bytes);
        } catch (IOException e) {
            if (errorListener == null) {
                return;
            }
            errorListener.onError(39);
        }
    }


    public enum MemoryRegion
    {
        /**
         * EF also reads the extra block ranges into the buffer. NT reads blocks 0-10 only.
         */
        EF,
        NT
    }



    public interface ErrorListener {
        /**
         * Codes used here: 39 for the text length write, 40 for the config write, 41 for the
         * setting write, and 43 for a lost tag.
         */
        void onError(int errorType);
    }

    public interface ResultListener {


        /**
         * Codes used here: 43 for a tag lost during a read, and -1 for any other read failure.
         */
        void onResult(int resultType);
    }
}
