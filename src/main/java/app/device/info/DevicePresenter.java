/*
 * Pushes the held DeviceInfo's fields to a DeviceView; both are public fields set from outside,
 * and refresh does nothing until both are present.
 */
package app.device.info;

public class DevicePresenter {

    public DeviceView view;
    public DeviceInfo info;

    public void refresh() {
        if(this.view == null || this.info == null) {
            return;
        }

        this.view.setSerialNumber(this.info.serialNumber);
        this.view.setNumberOfGroups(this.info.numberOfGroups);
        this.view.setNumberOfParameters(this.info.numberOfParameters);
        this.view.setProductId(this.info.productId);
        this.view.setDeviceName(this.info.deviceName);
    }

}
