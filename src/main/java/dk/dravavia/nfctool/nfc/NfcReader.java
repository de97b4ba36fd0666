/*
 * Reads raw blocks from an NfcV tag, one block per transceive, and assembles them into byte
 * buffers for the parser. Each batch method closes and reconnects, then reads fixed or consecutive
 * block addresses through readWithRetries. That method builds a read frame, sends it and lets
 * processResponse strip or keep the status byte. Non-zero status codes go to the ProgressListener
 * that NfcHandler.process sets.
 */
package dk.dravavia.nfctool.nfc;

import android.nfc.tech.NfcV;
import android.util.Log;

import app.nfc.ProgressListener;
import dk.dravavia.nfctool.util.Converter;

import java.io.IOException;

class NfcReader {
    private static final String TAG = NfcReader.class.getSimpleName();

    /**
     * Sent as the first byte of every read frame by processData.
     */
    private static final byte READ = 0x0A;

    private final NfcV nfcV;
    private ProgressListener responseCallback;

    NfcReader(NfcV nfcV) {
        this.nfcV = nfcV;
    }

    /**
     * Fills a 620-byte buffer. Header blocks 0..10 go to bytes 0..43 for both readers. EF also
     * puts blocks 2020..2023 at 44..59, the 64 blocks 1952..2015 at 60..315, and four blocks each
     * from 160, 181, 202 and 223 at 316, 332, 348 and 364. For NT everything past byte 43 stays
     * zero.
     */
    byte[] readDevice(NfcHandler.APP_READER application) throws IOException {
        byte[] deviceData = new byte[620];

        // Closing before connecting makes each batch start on a new connection.
        nfcV.close();
        nfcV.connect();

        short startAddress = 0;
        for (int addressIncrementFactor = 0; addressIncrementFactor < 11; addressIncrementFactor++) {
            byte[] tmpReadData = readWithRetries((short) (startAddress + addressIncrementFactor));
            // The copy length follows the returned array, so a successful 4-byte block fills
            // exactly its slot.
            System.arraycopy(tmpReadData, 0, deviceData, addressIncrementFactor * 4, tmpReadData.length);
        }

        if (application.equals(NfcHandler.APP_READER.EF)) {
            for (int addressIncrementFactor = 0; addressIncrementFactor < 4; addressIncrementFactor++) {
                byte[] tmpReadData = readWithRetries((short) (2020 + addressIncrementFactor));
                System.arraycopy(tmpReadData, 0, deviceData, 44 + (addressIncrementFactor * 4), tmpReadData.length);
            }

            for (int addressIncrementFactor = 0; addressIncrementFactor < 64; addressIncrementFactor++) {
                byte[] tmpReadData = readWithRetries((short) (1952 + addressIncrementFactor));
                System.arraycopy(tmpReadData, 0, deviceData, 60 + (addressIncrementFactor * 4), tmpReadData.length);
            }

            // These addresses are 155 + 21n + 5 for n = 0..3, the sixth block of each of the first
            // four 21-block records that readSettings reads from block 155.
            for (int addressIncrementFactor = 0; addressIncrementFactor < 4; addressIncrementFactor++) {
                byte[] tmpReadData = readWithRetries((short) (160 + addressIncrementFactor));
                System.arraycopy(tmpReadData, 0, deviceData, 316 + (addressIncrementFactor * 4), tmpReadData.length);
            }

            for (int addressIncrementFactor = 0; addressIncrementFactor < 4; addressIncrementFactor++) {
                byte[] tmpReadData = readWithRetries((short) (181 + addressIncrementFactor));
                System.arraycopy(tmpReadData, 0, deviceData, 332 + (addressIncrementFactor * 4), tmpReadData.length);
            }

            for (int addressIncrementFactor = 0; addressIncrementFactor < 4; addressIncrementFactor++) {
                byte[] tmpReadData = readWithRetries((short) (202 + addressIncrementFactor));
                System.arraycopy(tmpReadData, 0, deviceData, 348 + (addressIncrementFactor * 4), tmpReadData.length);
            }

            for (int addressIncrementFactor = 0; addressIncrementFactor < 4; addressIncrementFactor++) {
                byte[] tmpReadData = readWithRetries((short) (223 + addressIncrementFactor));
                System.arraycopy(tmpReadData, 0, deviceData, 364 + (addressIncrementFactor * 4), tmpReadData.length);
            }
        }
        return deviceData;
    }

    /**
     * Reads 9 blocks per group, starting at block 11 just after the header. Example: 3 groups read
     * blocks 11..37 into 108 bytes.
     */
    byte[] readGroups(int noOfGroups) throws IOException {
        int addressIncrementFactor = 0;
        byte[] groups = new byte[noOfGroups * 4 * 9];
        short noOfBlocks = (short) (noOfGroups * 9);
        nfcV.close();
        nfcV.connect();
        short startAddress = 11;
        for (int i = 0; i < noOfBlocks; i++) {
            byte[] tmpReadData = readWithRetries((short) (startAddress + i));
            System.arraycopy(tmpReadData, 0, groups, addressIncrementFactor * 4, tmpReadData.length);
            addressIncrementFactor++;
        }
        return groups;
    }

    /**
     * At most 4 attempts. A block is retried only while the response starts with 3 and is shorter
     * than 4 bytes. Any other response, good or bad, is returned at once; an error that is not
     * retried goes to the callback.
     */
    private byte[] readWithRetries(short position) throws IOException {
        boolean detailedResponse;

        byte[] tmpReadData;
        short noOfreadTries = 0;

        // Example: a block that answers {3, x} every time is read four times, and that two-byte
        // response is returned.
        do {
            noOfreadTries += 1;

            // Status 3 errors are only passed on to the callback from the third attempt on
            if (noOfreadTries < 3)
                detailedResponse = false;
            else
                detailedResponse = true;

            tmpReadData = read(position, detailedResponse);

        } while (tmpReadData[0] == 3
                && tmpReadData.length < 4
                && noOfreadTries <= 3);

        return tmpReadData;
    }

    /**
     * Reads 21 blocks per setting, starting at block 155. Example: 2 settings read blocks 155..196
     * into 168 bytes.
     */
    byte[] readSettings(int noOfSettings) throws IOException {
        int addressIncrementFactor = 0;
        byte[] settings = new byte[noOfSettings * 4 * 21];
        short noOfBlocks = (short) (noOfSettings * 21);
        nfcV.close();
        nfcV.connect();
        short startAddress = 155;
        for (int i = 0; i < noOfBlocks; i++) {
            byte[] tmpReadData = readWithRetries((short) (startAddress + i));
            System.arraycopy(tmpReadData, 0, settings, addressIncrementFactor * 4, tmpReadData.length);
            addressIncrementFactor++;
        }

        Log.d(TAG, "CSI R1 readSettings() -                         Count: " + noOfSettings);
        return settings;
    }

    void setResponseCallback(ProgressListener callback) {
        this.responseCallback = callback;
    }

    private byte[] read(short position, boolean detailedResponse) throws IOException {
        Log.i(TAG, String.format("read: block position : %1$d / 0x%2$s", position, String.format("%02x", position)));
        // The frame is {READ, 0x20, address low byte, address high byte}, so block 1952 (0x07A0)
        // goes out as 0A 20 A0 07.
        byte[] dataToTranceive = processData(READ, (byte) 0x20, position);

        byte[] tranceive = nfcV.transceive(dataToTranceive);
        Log.i(TAG, "read: " + Converter.byteToHex(tranceive));
        return processResponse(tranceive, detailedResponse);
    }

    /**
     * A leading 0 marks success, and only the bytes after it are returned. Any other leading byte
     * keeps the whole response, so readWithRetries sees the status at index 0. The callback gets
     * the second byte when there is one, else the first, and status 3 is held back unless
     * detailedResponse is set.
     */
    private byte[] processResponse(byte[] returnedValue, boolean detailedResponse) {
        byte[] response = new byte[returnedValue.length - 1];
        if (returnedValue[0] == 0) {
            System.arraycopy(returnedValue, 1, response, 0, returnedValue.length - 1);
        } else {
            if (returnedValue.length > 1)
                Log.i(TAG, "processReadResponse with error from NFC: "
                        + Converter.byteToHex(new byte[]{returnedValue[0], returnedValue[1]}));
            else if(returnedValue.length == 1)
                Log.i(TAG, "processReadResponse with error from NFC: "
                        + Converter.byteToHex(new byte[]{returnedValue[0]}));

            if (responseCallback != null && (detailedResponse || returnedValue[0] != 3)) {
                if (returnedValue.length > 1)
                    responseCallback.onProgress(returnedValue[1]);
                else if(returnedValue.length == 1)
                    responseCallback.onProgress(returnedValue[0]);
            }

            // On error the raw response is returned
            response = returnedValue;
        }
        return response;
    }

    private static byte[] processData(byte flag, byte byteDataForSerial, short sourceAddress) {
        return new byte[]{flag, byteDataForSerial, (byte) (sourceAddress & 0x00FF), (byte) ((sourceAddress >> 8) & 0x00FF),};
    }
}
