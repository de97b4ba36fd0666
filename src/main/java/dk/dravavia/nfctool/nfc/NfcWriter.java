/*
 * Writes data to an NfcV tag in 4-byte blocks and reduces each tag reply to a single status byte,
 * where 0 means success. Each entry point first closes and reconnects the shared nfcV connection.
 * It then sends frames through writeWithRetries, which calls write; write builds the frame with
 * processData, sends it with transceive and reads the status with processResponse. The multi-block
 * methods advance the block position after each block and stop at the first nonzero status.
 * writePresentPassword instead sends one fixed frame holding four password bytes.
 */
package dk.dravavia.nfctool.nfc;

import android.nfc.tech.NfcV;
import android.util.Log;

import app.setting.ValueType;
import dk.dravavia.nfctool.util.Converter;

import java.io.IOException;

public class NfcWriter
{

    private final static String TAG = "NfcWriter";

    private static final byte WRITE = (byte) 0x0A;

    private static final byte FLAG_PRESENT_PWD = 0x02;

    /**
     * Every method uses this connection, and each entry point closes and reconnects it first.
     */
    private final NfcV nfcV;

    public NfcWriter(NfcV nfcV)
    {
        this.nfcV = nfcV;
    }

    /**
     * Writes 64 consecutive blocks starting at blockPosition, so data must hold at least 256
     * bytes. Returns 0 when every block succeeds; otherwise it returns the first nonzero status,
     * and later blocks are not written.
     */
    byte writeIotHubConStrBlocks(short blockPosition, byte[] data) throws IOException
    {
        byte response = 0;

        byte[] dataToWrite = new byte[4];

        // Close then connect gives each batch a fresh connection to the tag.
        nfcV.close();
        nfcV.connect();

        for (int i = 0; i < 64; i++)
        {
            System.arraycopy(data, i * 4, dataToWrite, 0, 4);
            response = writeWithRetries(blockPosition, dataToWrite);

            if (response != 0)
            {
                break;
            }
            ++blockPosition;
        }

        return response;
    }

    byte writeSettingBlocks(short blockPosition, byte[] data, ValueType type) throws IOException
    {
        byte response = 0;

        byte[] dataToWrite = new byte[4];

        // STRING and IPv4 settings span 16 blocks (64 bytes of data); every other type spans 4
        // blocks (16 bytes).
        int numOfBlocksToWrite = type == ValueType.STRING || type == ValueType.IPv4 ? 16 : 4;

        nfcV.close();
        nfcV.connect();

        for (int i = 0; i < numOfBlocksToWrite; i++)
        {
            System.arraycopy(data, i * 4, dataToWrite, 0, 4);
            response = writeWithRetries(blockPosition, dataToWrite);

            if (response != 0)
            {
                break;
            }
            ++blockPosition;
        }

        return response;
    }

    byte writeSingleBlock(short position, byte[] data) throws IOException
    {
        nfcV.close();
        nfcV.connect();

        return writeWithRetries(position, data);
    }

    /**
     * Repeats the write only while the tag answers with status 3, for at most four attempts. After
     * the fourth write tries is 4, and 4 <= 3 ends the loop. Any other status, including 0,
     * returns at once.
     */
    private byte writeWithRetries(short position, byte[] data) throws IOException
    {
        int tries = 0;
        byte response;

        do
        {
            tries++;
            response = write(position, data);
        }
        while (response == 3 && tries <= 3);

        return response;
    }

    private byte write(short position, byte[] data) throws IOException
    {
        Log.i(TAG, String.format("write: block position / data: %1$d / %2$s", position, Converter.byteToHex(data)));

        byte[] writeCommand = processData(NfcWriter.WRITE, (byte) 0x21, position, data);
        // Each attempt builds a fresh frame and sends it in one transceive. An IOException from
        // the tag goes straight to the caller without a retry.
        return processResponse(nfcV.transceive(writeCommand));
    }

    /**
     * The frame is 8 bytes: command, option, the block position's low byte then its high byte,
     * then data from offset 4. Position 0x0102 puts 0x02 in byte 2 and 0x01 in byte 3. Data longer
     * than 4 bytes makes arraycopy throw; shorter data leaves trailing zeros.
     */
    private byte[] processData(byte command, byte option, short blockPosition, byte[] data)
    {
        byte[] bytes = new byte[8];
        bytes[0] = command;
        bytes[1] = option;
        bytes[2] = (byte) (blockPosition & 0x00FF);
        bytes[3] = (byte) ((blockPosition >> 8) & 0x00FF);

        System.arraycopy(data, 0, bytes, 4, data.length);
        return bytes;
    }

    /**
     * A zero first byte yields 0. Otherwise the status is byte 1 when the reply has one, else byte
     * 0, so a one-byte reply of 0x05 returns 0x05. An empty reply throws
     * ArrayIndexOutOfBoundsException at bytes[0].
     */
    private static byte processResponse(byte[] bytes)
    {
        if (bytes[0] != 0)
        {
            if (bytes.length > 1)
            {   // error == byte 1
                Log.w(TAG, "processWriteResponse with error from NFC: " + Converter.byteToHex(new byte[]{bytes[1], bytes[0]}));
                return bytes[1];
            }
            else if (bytes.length == 1)
            {   // error == byte 0
                Log.w(TAG, "processWriteResponse with error from NFC: " + Converter.byteToHex(new byte[]{bytes[0]}));
                return bytes[0];
            }
        }
        return (byte) 0;
    }

    /**
     * Sends one frame without retries and takes only the first four password bytes, so password
     * must hold at least four. The reply is reduced by processResponse.
     */
    byte writePresentPassword(short blockPosition, byte[] password) throws IOException
    {
        Log.i(TAG, String.format("writePresentPassword."));

        byte[] bytes = new byte[]{
                FLAG_PRESENT_PWD,                       // flags
                (byte) 0xB3,
                0x02,
                0x01,
                password[0], password[1], password[2], password[3] // password
        };

        nfcV.close();
        nfcV.connect();

        return processResponse(nfcV.transceive(bytes));
    }
}
