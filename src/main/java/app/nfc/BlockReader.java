package app.nfc;

import android.nfc.tech.NfcV;

import dk.dravavia.nfctool.util.Converter;

import java.io.IOException;

/**
 * Knows how to read a NFC tag, block by block
 */
public class BlockReader {
    public final NfcV tag;

    public ProgressListener listener;

    /**
     * init the block reader
     * @param tag the nfc tag
     */
    public BlockReader(NfcV tag) {
        this.tag = tag;
    }

    /**
     * read a single block from the tag, retrying on timeouts.
     * the ProgressListener is called with the tag's error code: at once for an error that is not
     * retried, and from the third attempt on for a timeout.
     * @param blockPosition the block to read
     * @return the block data without the status byte, or the raw response on error
     * @throws IOException on low-level I/O error
     */
    protected final byte[] readBlock(short blockPosition) throws IOException {
        // At most four attempts: the loop repeats only while the response has status 3, has fewer
        // than 4 bytes, and retry is still at most 3.
        int retry = 0;

        byte[] readData;
        do {
            boolean retryModus = ++retry >= 3;

            String.format("read: block position : %1$d / 0x%2$s", blockPosition, String.format("%02x", blockPosition));

            // The block number is sent low byte first, e.g. block 0x0102 goes out as 02 01.
            byte[] command = new byte[] {
                    0xa,
                    32, // read
                    (byte) (blockPosition & 0xff),
                    (byte) ((blockPosition >> 8) & 0xff)
            };

            readData = tag.transceive(command);
            Converter.byteToHex(readData);

            byte[] data = new byte[readData.length - 1];
            switch (readData[0]) {
                case 0:
                    // ok => return the data (skip status byte)
                    System.arraycopy(readData, 1, data, 0, readData.length-1);
                    // After success readData holds only the data, so the loop condition tests the
                    // first data byte; a full 4-byte block ends the loop through the length check.
                    readData = data;
                    break;
                default:
                    // tag error
                    if (readData.length > 1) { Converter.byteToHex(new byte[] { readData[0], readData[1] }); }
                    else if (readData.length == 1) { Converter.byteToHex(new byte[] { readData[0] }); }

                    // The listener gets the byte after the status (or the status itself in a
                    // 1-byte response): at once for an error that is not retried, and from the
                    // third attempt on for status 3.
                    if (listener != null && (retryModus || readData[0] != 3)) {
                        byte value = 0;
                        if (readData.length > 1) { value = readData[1]; }
                        else if (readData.length == 1) { value = readData[0]; }
                        else {
                            continue;
                        }

                        listener.onProgress(value);
                    }
                    break;
            }
        } while (readData[0] == 3 && // retry on timeout up to 3 times
                readData.length < 4 && retry <= 3);

        return readData;
    }
}
