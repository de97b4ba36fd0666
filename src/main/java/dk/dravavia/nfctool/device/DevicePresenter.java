/*
 * Holds the current device and the attached view, and copies five device fields into that view. A
 * device can be set while no view is attached; nothing is shown until a view attaches and
 * updateView runs again.
 */
package dk.dravavia.nfctool.device;

import app.device.info.DeviceInfo;
import dk.dravavia.nfctool.core.Presenter;

public class DevicePresenter implements Presenter<DeviceView> {
    private DeviceInfo device;
    private DeviceView view;

    @Override
    public void onViewAttached(DeviceView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        view = null;
    }

    public void setupDeviceInfo(DeviceInfo device) {
        this.device = device;
        updateView();
    }

    public void removeDevice() {
        device = null;
    }

    /**
     * Does nothing when no view is attached or no device is set, and clears no values in either
     * case.
     */
    public void updateView() {
        if (view != null) {
            if (device != null) {
                view.setSerialNumber(device.serialNumber);
                view.setNumberOfGroups(device.numberOfGroups);
                view.setNumberOfSettings(device.numberOfParameters);
                view.setDeviceId(device.productId);
                view.setDeviceName(device.deviceName);
            }
        }
    }
}
