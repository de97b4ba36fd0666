/*
 * Setters through which DevicePresenter shows each device field; DeviceFragment implements them.
 */
package app.device.info;

public interface DeviceView {
    void setSerialNumber(String value);
    void setDeviceName(String value);
    void setNumberOfGroups(int value);
    void setProductId(int value);
    void setNumberOfParameters(int value);
}
