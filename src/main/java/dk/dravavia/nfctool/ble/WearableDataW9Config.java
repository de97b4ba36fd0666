/*
 * Parses a wearable advertisement variant, with a 9-byte payload that is not XOR-decoded, into id,
 * reason, alarm and position fields. The constructor checks the array length, splits the header
 * byte and reads the payload when its length nibble is 9. When all requested reason bits are
 * present, it marks the data valid and starts a single timer that clears isValid after
 * DATA_VALID_TIME_MS. Equality and hashing use the raw array contents.
 */
package dk.dravavia.nfctool.ble;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WearableDataW9Config {

    // Bluetooth advertising data types
    private static final int AD_TYPE_FLAGS = 0x01;
    private static final int AD_TYPE_MANUFACTURER_SPECIFIC = 0xff;
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Held by reference and not modified here; equals and hashCode compare its contents.
     */
    private final byte[] ble_data;

    private final int dataOffset;

    private final int SUPPORTED_DATA_LENGTH = 9;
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
    private int tx75config;
    private short position;

    /*
     *  internal helpers
     */
    private volatile boolean isValid;
    private ScheduledFuture<?> scheduledTimeout;
    private final ScheduledExecutorService scheduledBackgroundExecutor;

    /* time after which the received data is no longer valid */
    private final long DATA_VALID_TIME_MS = 500;


    /**
     * If a check fails, the executor stays null and the parsed fields keep their zero defaults.
     */
    public WearableDataW9Config(byte[] data, AdvertiserReason reason, String phoneName) {

        final int DEVICE_NAME_LENGTH = phoneName.length();
        final int MANUFACTURER_DATA_LENGTH = FIELD_HEADER_LEN + MNFG_ID_LEN + SUPPORTED_DATA_LENGTH;
        final int EXPECTED_BYTE_COUNT =
                MANUFACTURER_DATA_LENGTH + UUID_128_LEN + ADV_FLAGS_LEN + DEVICE_NAME_LENGTH + FIELD_HEADER_LEN;
        // With an 8-character phone name: 2+2+9 = 13 and 13+16+1+8+2 = 40. The header therefore
        // sits at 40-2+1 = 39, and the array needs 39+9+1 = 49 bytes, reaching index 48 for the
        // last position byte.
        dataOffset = EXPECTED_BYTE_COUNT - FIELD_HEADER_LEN + 1;

        /* keep a reference to the raw ble data */
        ble_data = data;

        /* the header byte and the payload must be present */
        if(data == null || data.length < dataOffset + SUPPORTED_DATA_LENGTH + 1) {
            adv_equipment = null;
            len = 0;
            scheduledBackgroundExecutor = null;
            isValid = false;
            return;
        }

        // Header 0x39 gives Advertiser 3 and length 9; any other length leaves the object invalid.
        adv_equipment = Advertiser.valueOf((data[dataOffset] & 0xff) >> 4);
        len = (byte) (data[dataOffset] & 0x0f);

        if(len == SUPPORTED_DATA_LENGTH) {
            w9_id[3] = data[dataOffset+1] & 0xff;
            w9_id[2] = data[dataOffset+2] & 0xff;
            w9_id[1] = data[dataOffset+3] & 0xff;
            w9_id[0] = data[dataOffset+4] & 0xff;

            tx75config = data[dataOffset+5] >> 8;
            adv_reason = data[dataOffset+5];
            alarm_legacy = data[dataOffset+6];
            alarm_detailed = data[dataOffset+7];

            // Little-endian 16-bit value, low byte first.
            position  =  (short) (data[dataOffset+8] & 0xff);
            position |=  (short) ((data[dataOffset+9] & 0xff) << 8);

            /* the data is only valid if the advertised reason contains the requested reason */
            if((reason.getValue() & adv_reason) == reason.getValue()) {
                isValid = true;
                scheduledBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();
                scheduleTimeout();
                // The queued expiry still runs after shutdown, then the thread ends; no further
                // tasks can be added.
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
        WearableDataW9Config that = (WearableDataW9Config) o;
        return Arrays.equals(that.ble_data, this.ble_data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ble_data);
    }

    public Advertiser getAdvertiser() {
        return adv_equipment;
    }

    /**
     * Payload bytes 1 to 4 as unsigned decimals, byte 1 first, for example 10.0.1.2.
     */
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

    /**
     * Becomes false when the 500 ms timer fires on the executor thread, which is why the field is
     * volatile.
     */
    public boolean isValid() {
        return isValid;
    }

    public byte getAlarm_detailed() {
        return alarm_detailed;
    }

    public byte getAlarm_legacy() {
        return alarm_legacy;
    }

    public int getTx75config() {
        return tx75config;
    }

    /**
     * The constructor calls this only once, so there is no earlier task to cancel.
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


}
