/*
 * Shows one device's name, serial number, product id, group count and settings count, with
 * DevicePresenter pushing the values into it. The presenter is created with the fragment and
 * outlives its view. It is attached once the layout is inflated and the text views are bound,
 * detached in onDestroyView, and asked to refresh on every resume. So a device passed to setDevice
 * before the view exists appears once the view is attached and resumed. Each setter posts to the
 * main looper, so presenter calls made from any thread change the widgets on the UI thread.
 */
package dk.dravavia.nfctool.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.device.info.DeviceInfo;
import dk.dravavia.nfctool.R;

public class DeviceFragment extends Fragment implements DeviceView {
    /**
     * Main-thread handler used by every setter; the posted text change runs later on the UI
     * thread, not inline with the caller.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private View rootView;
    private TextView deviceNameTv, serialNumberTv, productIdTv, numberOfGroupsTv, numberOfSettingsTv;
    /**
     * Final and built in the constructor, so the presenter and any device it holds survive the
     * view being destroyed and re-created.
     */
    private final DevicePresenter devicePresenter;

    public DeviceFragment() {
        // Create the presenter
        devicePresenter = new DevicePresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate view and set member fields
        rootView = inflater.inflate(R.layout.fragment_device, container, false);
        deviceNameTv = rootView.findViewById(R.id.deviceNameTv);
        serialNumberTv = rootView.findViewById(R.id.serialNumberTv);
        productIdTv = rootView.findViewById(R.id.productIdTv);
        numberOfGroupsTv = rootView.findViewById(R.id.numberOfGroupsTv);
        // The settings count is shown in the view whose id is numberOfParametersTv.
        numberOfSettingsTv = rootView.findViewById(R.id.numberOfParametersTv);

        // Attached only after all text views are bound, so any later updateView call finds them
        // set.
        devicePresenter.onViewAttached(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, which shows a device that was set while no view was attached.
        devicePresenter.updateView();
    }

    @Override
    public void onDestroyView() {
        // Detached before the view is torn down, so later presenter updates are dropped instead of
        // reaching this fragment's old text views.
        devicePresenter.onViewDetached();
        super.onDestroyView();
    }

    public void setDevice(DeviceInfo device) {
        devicePresenter.setupDeviceInfo(device);
    }

    @Override
    public void clearCurrentValues() {
        // With no view inflated yet, nothing happens and the presenter keeps its device.
        if (rootView != null) {
            deviceNameTv.setText("");
            serialNumberTv.setText("");
            productIdTv.setText("");
            numberOfGroupsTv.setText("");
            numberOfSettingsTv.setText("");
            // Also drops the presenter's device, so the next resume leaves the fields empty
            // instead of filling them again.
            devicePresenter.removeDevice();
        }
    }

    @Override
    public void setDeviceName(String name) {
        uiHandler.post(() -> deviceNameTv.setText(name));
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        uiHandler.post(() -> serialNumberTv.setText(serialNumber));
    }

    @Override
    public void setDeviceId(int id) {
        uiHandler.post(() -> productIdTv.setText(String.valueOf(id)));
    }

    @Override
    public void setNumberOfGroups(int numberOfGroups) {
        uiHandler.post(() -> numberOfGroupsTv.setText(String.valueOf(numberOfGroups)));
    }

    @Override
    public void setNumberOfSettings(int numberOfSettings) {
        uiHandler.post(() -> numberOfSettingsTv.setText(String.valueOf(numberOfSettings)));
    }
}
