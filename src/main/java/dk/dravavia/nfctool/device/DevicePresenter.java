package dk.dravavia.nfctool.device;

import dk.dravavia.nfctool.core.Presenter;

public class DevicePresenter implements Presenter<DeviceView> {
    private Device device;
    private DeviceView view;

    @Override
    public void onViewAttached(DeviceView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        view = null;
    }

    /**
     * Stores the device and shows it at once if a view is attached.
     */
    public void setupDeviceInfo(Device device) {
        this.device = device;
        updateView();
    }

    public void removeDevice() {
        device = null;
    }

    /**
     * Needs both a view and a device; the device survives detach and is pushed again here.
     */
    public void updateView() {
        if (view != null) {
            if (device != null) {
                view.setSerialNumber(device.getSerialNumber());
                view.setNumberOfGroups(device.getNoOfGroups());
                view.setNumberOfSettings(device.getNoOfSettings());
                view.setDeviceId(device.getId());
                view.setDeviceName(device.getName());
            }
        }
    }
}
