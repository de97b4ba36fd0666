/*
 * Decodes one received BLE advertisement into wearable fields and keeps them valid for a short
 * time. The constructor derives the payload offset from the phone name length and checks that the
 * array is long enough. It then XOR-decodes the payload in place with encodeOrDecodeMessage and
 * getNewRandom, and reads a header byte, four id bytes, the reason and alarm bytes and a position.
 * When the requested reason bits are present, isValid is set and a one-shot timer clears it after
 * DATA_VALID_TIME_MS; the getters only read the parsed fields.
 */
package dk.dravavia.nfctool.ble;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WearableData {

    /**
     * Kept by reference, not copied, so after construction it holds the decoded bytes, and it is
     * the only input to equals and hashCode.
     */
    private final byte[] ble_data;

    private final int dataOffset;

    private final int SUPPORTED_DATA_LENGTH = 10;
    private final int MNFG_ID_LEN = 2;
    private final int UUID_128_LEN = 16;
    private final int ADV_FLAGS_LEN = 1;
    private final int FIELD_HEADER_LEN = 2;

    /*
     * defines the data fields in the advertisement message
     */
    private final Advertiser adv_equipment;
    private final int[] w9_id = new int[4]; /* MSB ----> LSB */
    private final byte len;
    private byte adv_reason;
    private byte alarm_legacy;
    private byte alarm_detailed;
    private short position;

    /*
     *  internal helpers
     */
    private volatile boolean isValid;
    private ScheduledFuture<?> scheduledTimeout;
    private final ScheduledExecutorService scheduledBackgroundExecutor;

    /* time after which the received data is no longer valid */
    private final long DATA_VALID_TIME_MS = 500;


    public WearableData(byte[] data, AdvertiserReason reason, String phoneName) {

        final int DEVICE_NAME_LENGTH = phoneName.length();
        final int MANUFACTURER_DATA_LENGTH = FIELD_HEADER_LEN + MNFG_ID_LEN + SUPPORTED_DATA_LENGTH;
        final int EXPECTED_BYTE_COUNT =
                MANUFACTURER_DATA_LENGTH + UUID_128_LEN + ADV_FLAGS_LEN + DEVICE_NAME_LENGTH + FIELD_HEADER_LEN;
        // With an 8-character phone name the manufacturer data is 2+2+10 = 14 and the expected
        // count is 14+16+1+8+2 = 41. The payload therefore starts at index 39, and the array needs
        // at least 39+10+2 = 51 bytes.
        dataOffset = EXPECTED_BYTE_COUNT - FIELD_HEADER_LEN;

        /* keep a reference to the raw ble data */
        ble_data = data;

        /* the payload plus the trailing seed and mode bytes must be present */
        if(data == null || data.length < dataOffset + SUPPORTED_DATA_LENGTH + 2) {
            adv_equipment = null;
            len = 0;
            scheduledBackgroundExecutor = null;
            isValid = false;
            return;
        }

        // Decoding must come before the header is read because payload byte 0, the header, is
        // XORed too; the caller's array is changed in place.
        encodeOrDecodeMessage(data, dataOffset, SUPPORTED_DATA_LENGTH);

        // The high nibble selects the Advertiser and the low nibble is the payload length, so 0x3A
        // gives Advertiser 3 and length 10; only length 10 is parsed further.
        adv_equipment = Advertiser.valueOf((data[dataOffset] & 0xff) >> 4);
        len = (byte) (data[dataOffset] & 0x0f);

        if(len == SUPPORTED_DATA_LENGTH) {
            w9_id[3] = data[dataOffset+1] & 0xff;
            w9_id[2] = data[dataOffset+2] & 0xff;
            w9_id[1] = data[dataOffset+3] & 0xff;
            w9_id[0] = data[dataOffset+4] & 0xff;

            adv_reason = data[dataOffset+5];
            alarm_legacy = data[dataOffset+6];
            alarm_detailed = data[dataOffset+7];

            // Little-endian: bytes 0x34 then 0x12 give 0x1234, and values with the top bit set
            // come out negative as a short.
            position  =  (short) (data[dataOffset+8] & 0xff);
            position |=  (short) ((data[dataOffset+9] & 0xff) << 8);

            /* the data is only valid if the advertised reason contains the requested reason */
            if((reason.getValue() & adv_reason) == reason.getValue()) {
                isValid = true;
                scheduledBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();
                scheduleTimeout();
                // shutdown blocks new tasks, but the delayed expiry already queued still runs by
                // default, after which the executor's thread ends.
                scheduledBackgroundExecutor.shutdown();

            } else {
                scheduledBackgroundExecutor = null;
                isValid = false;
            }

        } else {
            scheduledBackgroundExecutor = null;
            isValid = false;
        }


    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != this.getClass()) return false;
        WearableData that = (WearableData) o;
        return Arrays.equals(that.ble_data, this.ble_data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ble_data);
    }

    public Advertiser getAdvertiser() {
        return adv_equipment;
    }

    public String getId() {
        return w9_id[3] + "." + w9_id[2]  + "." + w9_id[1] + "." + w9_id[0];
    }

    public int getLength() {
        return len;
    }

    public AdvertiserReason getAdvertiserReason() {
        return AdvertiserReason.valueOf(adv_reason);
    }

    public AlarmReason getAlarmReason() {
        return AlarmReason.valueOf(alarm_legacy);
    }

    public short getPosition() {
        return position;
    }

    public boolean isValid() {
        return isValid;
    }

    public byte getAlarm_legacy() {
        return alarm_legacy;
    }

    public byte getAlarm_detailed() {
        return alarm_detailed;
    }

    /**
     * Only the constructor calls this, once, so no earlier task exists and the cancel branch does
     * not run there.
     */
    private void scheduleTimeout() {
        if (scheduledTimeout != null && !scheduledTimeout.isDone()) {
            scheduledTimeout.cancel(true);
        }

        scheduledTimeout =
                scheduledBackgroundExecutor.schedule(
                        () -> {
                            /* Data have expired */
                            isValid = false;
                        },
                        DATA_VALID_TIME_MS,
                        TimeUnit.MILLISECONDS);
    }

    /**
     * In each of eight rounds, the bits of r selected by del are tested at positions 7 down to 1,
     * and every set one toggles bit 0 of r shifted left; rnd is then subtracted. Mode 3 finally
     * XORs 0xA1, and any other mode uses zero for both, leaving only the shifts. The result is not
     * masked here; the caller keeps the low byte.
     */
    private int getNewRandom(int m, int r)
    {
        int del, rnd = 0;

        switch(m)
        {
            case 1:
                del = 0x5C;
                rnd = 0x50;
                break;

            case 2:
                del = 0x86;
                rnd = 0xc0;
                break;

            case 3:
                del = 0x35;
                rnd = 0xBF;
                break;

            default:
                del = 0;
                rnd = 0;
        }

        /* shift left 8 times */
        for(int n = 0; n < 8; n++)
        {
            int temp = r & del;
            int tShl = (r << 1);

            for(int i = 1; i < 8; i++)
            {
                if( (temp & (0x80 >> (i - 1))) != 0)
                    tShl ^= 0x01;
            }

            r = (tShl - rnd);
        }

        if(m == 3)
            r = (r ^ 0xA1);

        return r;
    }

    /**
     * Seed and mode are the two bytes just past the payload, and mode 0 leaves the message
     * untouched. Otherwise each byte is XORed with a keystream byte chained from the seed, so a
     * second run with the same seed and mode restores the input.
     */
    private void encodeOrDecodeMessage(byte[] msg, int offset, int length) {
        int seed = msg[offset + SUPPORTED_DATA_LENGTH ] & 0xff;
        int mode = msg[offset + SUPPORTED_DATA_LENGTH + 1] & 0xff;
        int temp = seed;

        if(mode == 0)
            return;

        /* loop to encode or decode the message */
        for(int i = 0; i < length; i++) {
            temp = getNewRandom(mode, temp) & 0xff;
            msg[i + offset] = (byte) ((msg[i + offset] & 0xff) ^ temp);
        }
    }

}
