/*
 * Carries one decoded BLE result: device type, advertiser and alarm reasons, trigger ID, location
 * text, local position and raw physical ID. Callers fill a Builder and call build(). The object
 * then travels between components as a Parcelable, with writeToParcel and the private Parcel
 * constructor handling the fields in one fixed order.
 */
package dk.dravavia.nfctool.ble;

import android.os.Parcel;
import android.os.Parcelable;

public class BleData implements Parcelable {
    private final Advertiser triggerType;
    private final AdvertiserReason advertiserReason;
    private final AlarmReason alarmReason;
    private final String triggerID;
    private final String geoLocation;
    private final byte[] physicalIdAsBytes;
    private final short localPosition;

    /**
     * Copies the builder's fields as they are: unset references stay null, an unset position is 0,
     * and the physical ID array is shared, not copied.
     */
    public BleData(Builder builder) {
        this.triggerType = builder.triggerType;
        this.advertiserReason = builder.advertiserReason;
        this.alarmReason = builder.alarmReason;
        this.triggerID = builder.triggerID;
        this.geoLocation = builder.geoLocation;
        this.localPosition = builder.localPosition;
        this.physicalIdAsBytes = builder.physicalId;
    }

    public Advertiser getTriggerType() {
        return triggerType;
    }

    public AdvertiserReason getAdvertiserReason() {
        return advertiserReason;
    }

    public AlarmReason getAlarmReason() {
        return alarmReason;
    }

    public String getTriggerID() {
        return triggerID;
    }

    public byte[] getPhysicalIdAsBytes() {
        return physicalIdAsBytes;
    }

    public String getGeoLocation() {
        return geoLocation;
    }

    public short getLocalPosition() {
        return localPosition;
    }

    /**
     * Each setter returns the builder for chaining. No field is required and build() does no
     * checks, so any subset may be set.
     */
    public static class Builder {
        private Advertiser triggerType;
        private AdvertiserReason advertiserReason;
        private AlarmReason alarmReason;
        private String triggerID;
        private String geoLocation;
        private short localPosition;
        private byte[] physicalId;

        public Builder setTriggerType(Advertiser triggerType) {
            this.triggerType = triggerType;
            return this;
        }

        public Builder setAdvertiserReason(AdvertiserReason advertiserReason) {
            this.advertiserReason = advertiserReason;
            return this;
        }

        public Builder setAlarmReason(AlarmReason alarmReason) {
            this.alarmReason = alarmReason;
            return this;
        }

        public Builder setTriggerID(String triggerID) {
            this.triggerID = triggerID;
            return this;
        }

        public Builder setGeoLocation(String geoLocation) {
            this.geoLocation = geoLocation;
            return this;
        }

        public Builder setLocalPosition(short localPosition) {
            this.localPosition = localPosition;
            return this;
        }

        public Builder setPhysicalId(byte[] physicalId) {
            this.physicalId = physicalId;
            return this;
        }

        public BleData build() {
            return new BleData(this);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: three serialized enums, two strings, the
     * position, then the byte array. Changing one side without the other misreads every later
     * field.
     */
    private BleData(Parcel in) {
        this.triggerType = (Advertiser) in.readSerializable();
        this.advertiserReason = (AdvertiserReason) in.readSerializable();
        this.alarmReason = (AlarmReason) in.readSerializable();
        this.triggerID = in.readString();
        this.geoLocation = in.readString();
        // The position travels as an int, and the cast restores the short; for example, -2 written
        // as int -2 reads back as short -2.
        this.localPosition = (short) in.readInt();
        // A null array written by writeByteArray comes back as null.
        this.physicalIdAsBytes = in.createByteArray();
    }

    public static final Creator<BleData> CREATOR = new Creator<BleData>() {
        @Override
        public BleData createFromParcel(Parcel in) {
            return new BleData(in);
        }
        @Override
        public BleData[] newArray(int size) {
            return new BleData[size];
        }
    };

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(this.triggerType);
        parcel.writeSerializable(this.advertiserReason);
        parcel.writeSerializable(this.alarmReason);
        parcel.writeString(this.triggerID);
        parcel.writeString(this.geoLocation);
        parcel.writeInt(this.localPosition);
        parcel.writeByteArray(this.physicalIdAsBytes);
    }
}
