/*
 * Mutable record for one device seen in a scan, later filled in with its server configuration and
 * shown by the scanning adapter. Every field has a plain getter and setter, except the physical
 * id, whose setter also derives two string forms. The defaults of an empty id and a domain of "0"
 * give the adapter values to format before any configuration is known.
 */
package dk.dravavia.nfctool.w9configuration.model;

import dk.dravavia.nfctool.util.Converter;

import java.io.Serializable;

/**
 * Holds the data of a device found during scanning
 */
public class W9Device implements Serializable {
    private String macAddress;
    private String id = "";
    private String domain = "0";
    /**
     * W9ScanningAdapter compares this against CLOSE_RANGE_RSSI_VALUE to decide whether to show the
     * signal icon.
     */
    private int rssiLevel;
    private boolean updated;
    /**
     * Stored by reference, so changing this array later does not refresh the two derived strings.
     */
    private byte[] physicalIdAsBytes;
    private String physicalId;
    private String physicalIdAsHex;
    private boolean storageModeOn;
    /**
     * When this equals W9ScanningFragment.CONNECTED_RADIO_PROTOCOL, the adapter shows the protocol
     * instead of the id and domain.
     */
    private String protocol;
    private String configTemplate;
    private String hardwareRevision;

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssiLevel() {
        return rssiLevel;
    }

    public String getId() {
        return id;
    }

    public byte[] getPhysicalIdAsBytes() {
        return physicalIdAsBytes;
    }

    public String getPhysicalIdAsHex() {
        return physicalIdAsHex;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setRssiLevel(int rssiLevel) {
        this.rssiLevel = rssiLevel;
    }

    /**
     * Sets all three physical-id fields from one array, so they stay consistent. There is no
     * setter for the string forms alone.
     */
    public void setPhysicalId(byte[] physicalIdAsBytes) {
        this.physicalIdAsBytes = physicalIdAsBytes;
        this.physicalIdAsHex = Converter.bytesToHexNoDelim(physicalIdAsBytes);
        this.physicalId = Converter.getPhysicalIdAsString(physicalIdAsBytes);
    }

    public String getPhysicalId() {
        return physicalId;
    }

    public boolean isStorageModeOn() {
        return storageModeOn;
    }

    public void setStorageModeOn(boolean storageModeOn) {
        this.storageModeOn = storageModeOn;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getConfigTemplate() {
        return configTemplate;
    }

    public void setConfigTemplate(String configTemplate) {
        this.configTemplate = configTemplate;
    }
}
