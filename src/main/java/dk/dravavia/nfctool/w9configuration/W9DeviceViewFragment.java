/*
 * Shows a W9 device's details without editing them: configuration template, hardware revision, ID,
 * domain and storage mode. The device comes from the arguments under ARG_DEVICE. onCreate reads
 * the device and sets the action bar title to its physical id, and onCreateView, which runs
 * afterwards, fills the read-only layout from it.
 */
package dk.dravavia.nfctool.w9configuration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.w9configuration.model.W9Device;

public class W9DeviceViewFragment extends Fragment {

    public static final String ARG_DEVICE = "device";

    private W9Device device;
    private TextView configurationTemplateView;
    private TextView hardwareRevisionView;
    private TextView deviceId;
    private TextView deviceDomain;
    private TextView storageMode;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            device = (W9Device) getArguments().getSerializable(ARG_DEVICE);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(device.getPhysicalId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The no-access layout has only display fields, and no input listeners are added, so
        // nothing here changes the device.
        view = inflater.inflate(R.layout.fragment_w9_device_view_no_access, container, false);
        configurationTemplateView = view.findViewById(R.id.configurationTemplateValue);
        hardwareRevisionView = view.findViewById(R.id.hardwareRevisionValue);
        deviceId = view.findViewById(R.id.deviceIdValue);
        deviceDomain = view.findViewById(R.id.deviceDomainValue);
        storageMode = view.findViewById(R.id.storageModeValue);


        configurationTemplateView.setText(device.getConfigTemplate());
        hardwareRevisionView.setText(device.getHardwareRevision());
        deviceId.setText(device.getId());
        deviceDomain.setText(device.getDomain());
        // The boolean storage mode is shown as the text "On" or "Off".
        storageMode.setText(device.isStorageModeOn() ? "On" : "Off");
        return view;
    }
}
