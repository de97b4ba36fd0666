// Stand-in for a W9 trigger ("W9-T") advertising IDT test frames over BLE, which no test machine
// has. It builds the advertisement as util.service.BleService reads it (manufacturer id 0x0451,
// the payload scrambled the way ble.WearableData undoes it) and hands it to a scan callback, as the
// Bluetooth stack would.
package dk.dravavia.nfctool.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

public class IdtAdvertiser {

    /** Advertiser reason bit of an IDT test frame. */
    public static final int REASON_IDT_TEST = 0x40;
    /** Header byte: advertiser type W9 (2) in the upper nibble, payload length 10 in the lower. */
    public static final int HEADER_W9 = 0x2A;

    public final String address;
    /** Scrambling mode 1 to 3, or 0 for a plain payload. */
    public int mode = 1;
    public int seed = 0x5A;

    public IdtAdvertiser(String address) {
        this.address = address;
    }

    /**
     * The advertisement bytes: flags, a 128-bit service UUID, the name "W9-T" and the manufacturer
     * data. The 10-byte payload (header, trigger id, reason, two alarm bytes, position
     * little-endian) starts at byte 35, followed by the seed and the mode byte.
     */
    public byte[] frame(int[] triggerId, int reason, short position) {
        byte[] f = {
                0x02, 0x01, 0x06,
                0x11, 0x07, 0x05, 0x29, (byte) 0xB8, (byte) 0xCC, (byte) 0xBB, (byte) 0xB8,
                (byte) 0xB8, 0x4F, 0x59, 0x53, 0x00, 0x10, 0x00, (byte) 0xAC, 0x00, 0x00,
                0x05, 0x09, 'W', '9', '-', 'T',
                0x13, (byte) 0xFF, 0x51, 0x04, 0x00, 0x00, 0x00, 0x00,
                (byte) HEADER_W9,
                (byte) triggerId[0], (byte) triggerId[1], (byte) triggerId[2], (byte) triggerId[3],
                (byte) reason, 0x00, 0x00,
                (byte) (position & 0xff), (byte) ((position >> 8) & 0xff),
                (byte) seed, (byte) mode};
        scramble(f, 35);
        return f;
    }

    /** One scan result for the frame, as the scanner reports it. */
    public ScanResult scanResult(byte[] frame) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(frame), -60,
                SystemClock.elapsedRealtimeNanos());
    }

    /** Sends one IDT test frame for the trigger "a.b.c.d" at the given position to the callback. */
    public void advertise(ScanCallback callback, int[] triggerId, short position) {
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                scanResult(frame(triggerId, REASON_IDT_TEST, position)));
    }

    // The XOR keystream of the W9 firmware: applying it twice gives the plain bytes back.
    private static void scramble(byte[] msg, int offset) {
        int seed = msg[offset + 10] & 0xff;
        int mode = msg[offset + 11] & 0xff;
        if (mode == 0) return;
        int r = seed;
        for (int i = 0; i < 10; i++) {
            r = next(mode, r) & 0xff;
            msg[offset + i] = (byte) ((msg[offset + i] & 0xff) ^ r);
        }
    }

    private static int next(int mode, int r) {
        int del, rnd;
        switch (mode) {
            case 1: del = 0x5C; rnd = 0x50; break;
            case 2: del = 0x86; rnd = 0xC0; break;
            case 3: del = 0x35; rnd = 0xBF; break;
            default: del = 0; rnd = 0;
        }
        for (int n = 0; n < 8; n++) {
            int temp = r & del;
            int shifted = r << 1;
            for (int i = 1; i < 8; i++) {
                if ((temp & (0x80 >> (i - 1))) != 0) shifted ^= 0x01;
            }
            r = shifted - rnd;
        }
        if (mode == 3) r ^= 0xA1;
        return r;
    }
}
