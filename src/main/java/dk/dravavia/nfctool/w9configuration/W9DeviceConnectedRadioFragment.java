/*
 * Shows the read-only details of a W9 device passed in the fragment arguments under ARG_DEVICE.
 * onCreate reads the device and puts its physical id in the action bar title. onCreateView then
 * fills the configuration template and hardware revision fields from that device, so the device
 * must be set in onCreate before the view is built.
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

public class W9DeviceConnectedRadioFragment extends Fragment {
    public static final String ARG_DEVICE = "device";
    private W9Device device;
    private TextView configurationTemplateView;
    private TextView hardwareRevisionView;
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

        // Inflating with attachToRoot false leaves attaching the view to the container to the
        // fragment manager.
        view = inflater.inflate(R.layout.fragment_w9_device_connected_radio, container, false);
        configurationTemplateView = view.findViewById(R.id.configurationTemplateValue);
        hardwareRevisionView = view.findViewById(R.id.hardwareRevisionValue);

        configurationTemplateView.setText(device.getConfigTemplate());
        hardwareRevisionView.setText(device.getHardwareRevision());
        return view;
    }
}
