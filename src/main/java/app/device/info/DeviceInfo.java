/*
 * Mutable holder of values read from a device; DevicePresenter shows five of them: name, product
 * id, serial number, group count and parameter count.
 */
package app.device.info;

import app.groups.DeviceGroup;

import java.util.List;

public class DeviceInfo {
    public String deviceName;
    public int productId;
    public String serialNumber;
    public byte updateStatus;
    public String extraInfo;
    public int numberOfGroups;
    public int numberOfParameters;
    public List<DeviceGroup> groups;

}
