package app.nfc;

import android.nfc.tech.NfcV;

import app.setting.ValueType;

import dk.dravavia.nfctool.util.Converter;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Knows how to write a NFC tag, block by block
 */
public class BlockWriter {
    public final NfcV tag;

    public BlockWriter(NfcV tag) {
        this.tag = tag;
    }

    /**
     * write data bytes into the tag at given block. writes are always 4 bytes long, will pad with null bytes if needed.
     * retries on timeout up to 3 times.
     * @param blockPosition the block to write
     * @param writeData the data to write
     * @return NFC status byte
     */
    @SneakyThrows
    public final byte writeBlock(short blockPosition, byte[] writeData) {
        // At most four attempts while the status is 3. The status returned is the tag's error code
        // (second response byte) when present, else the first byte, and 0 on success.
        int retry = 0;

        byte status = 0;

        do {
            retry++;
            String.format("write: block position / data: %1$d / %2$s", blockPosition, Converter.byteToHex(writeData));

            // A fresh zeroed command on each attempt pads short data with NUL bytes; writeData
            // longer than 4 bytes makes the copy throw.
            byte[] command = new byte[8];
            command[0] = 0xa;
            command[1] = 33; // write command
            command[2] = (byte) (blockPosition & 0xff);
            command[3] = (byte) ((blockPosition >> 8) & 0xff);

            // always write block-sized data (e.g. for the last block, which could be only a single byte)
            System.arraycopy(writeData, 0, command, 4, writeData.length);

            // An IOException from transceive still propagates through @SneakyThrows even though
            // writeBlock declares none.
            byte[] response = tag.transceive(command);
            switch (response[0]) {
                case 0:
                    status = 0;
                    break;
                default:
                    // tag error
                    if (response.length > 1) {
                        Converter.byteToHex(new byte[]{ response[1], response[0] });
                        status = response[1];
                    }
                    else if (response.length == 1) {
                        Converter.byteToHex(new byte[]{ response[0] });
                        status = response[0];
                    }
                    else {
                        status = 0;
                    }
                    break;
            }
        } while (status == 3 && // retry on timeout up to 3 times
                retry <= 3);

        return status;
    }

    public byte writeData(short startBlock, byte[] writeData, ValueType type) throws IOException {
        final int blockSize = 4; // 4 bytes
        byte[] dataChunk = new byte[blockSize];
        byte status = 0;
        short blockPosition = 0;
        int numBlocks;

        // Numeric values take 4 blocks (16 bytes) and STRING or IPv4 take 16 blocks (64 bytes);
        // writeData must hold that many bytes. E.g. a numeric value from startBlock 20 fills
        // blocks 20 to 23.
        numBlocks = (type != ValueType.STRING && type != ValueType.IPv4) ? 0x04 : 0x10;

        // The connection is closed and reopened before the first block is written.
        tag.close();
        tag.connect();

        for (int block = 0; block < numBlocks; block++) {
            System.arraycopy(writeData, block * blockSize, dataChunk, 0, blockSize);
            blockPosition = (short) (startBlock + block);
            status = writeBlock(blockPosition, dataChunk);

            // error? break
            if (status != 0) {
                // Blocks written before the failure stay written, and the failing status is
                // returned.
                break;
            }
        }

        return status;
    }
}
