/*
 * Lists nearby W9 devices found over BLE while the fragment is resumed, and routes a selected
 * device to the right screen. onResume starts BleService in the foreground and registers a
 * receiver for its broadcasts; onPause stops both. Each broadcast either updates the RSSI of a
 * known device, moving it to the front or end when it crosses the close-range threshold, or
 * fetches the device's config from the server and inserts it at the top. A selection goes to the
 * connected-radio screen, to login, or to W9Service's permission check, depending on protocol and
 * token state.
 */
package dk.dravavia.nfctool.w9configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.ble.BleData;
import dk.dravavia.nfctool.ble.BleService;
import dk.dravavia.nfctool.w9configuration.adapter.W9ScanningAdapter;
import dk.dravavia.nfctool.w9configuration.api.W9ConfigAPIClient;
import dk.dravavia.nfctool.w9configuration.model.W9DataHolder;
import dk.dravavia.nfctool.w9configuration.model.W9Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class W9ScanningFragment extends Fragment implements W9ScanningAdapter.OnDeviceSelectedListener {

    private static final String TAG = "SCANNING";
    /**
     * Protocol value that sends a selected device straight to the connected-radio screen, with no
     * login or permission check.
     */
    public static String CONNECTED_RADIO_PROTOCOL = "Connected Radio";

    /**
     * Set while bleDataReceiver is registered, so stopBluetooth unregisters only a receiver that
     * is registered.
     */
    private boolean isBleServiceRegistered;

    private RecyclerView recyclerView;

    private View view;

    private TextView searchFoundCount;

    private W9ScanningAdapter adapter;

    /**
     * Devices found so far, matched by MAC address and shared with the adapter, so every change is
     * followed by a notify call to the adapter.
     */
    private List<W9Device> devices = new ArrayList<>();

    private W9ConfigAPIClient w9ConfigAPIClient = new W9ConfigAPIClient();


    public W9ScanningFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_w9_scanning, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        searchFoundCount = view.findViewById(R.id.searchFoundCount);
        // Shows the current count, zero on first creation; later the count is refreshed only when
        // a new device is inserted.
        searchFoundCount.setText(String.format(getString(R.string.fragment_w9_scanning_sub_header), devices.size()));
        setData();

        return view;
    }

    private void setData() {
        adapter = new W9ScanningAdapter(getContext(), devices, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onDeviceSelected(W9Device device, int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putString("index", device.getMacAddress());
        if(device.getProtocol() != null && device.getProtocol().equals(CONNECTED_RADIO_PROTOCOL)) {
            Navigation.findNavController(getActivity(), R.id.navigation_host_fragment).navigate(R.id.w9DeviceConnectedRadio, bundle);
        } else if (TextUtils.isEmpty(W9DataHolder.getToken()) || isTokenExpired()) {
            Navigation.findNavController(getActivity(), R.id.navigation_host_fragment).navigate(R.id.w9Login, bundle);
        }  else {
            W9Service.verifyUpdatePermissionsAndDirect(device, getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startBleService();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopBluetooth();
    }
    private void startBleService() {
        Intent intent = new Intent(this.getContext(), BleService.class);
        intent.putExtra("data", "w9Config");
        // Starts BleService as a foreground service with "w9Config" in its "data" extra, then
        // listens for its BLE data broadcasts.
        ContextCompat.startForegroundService(getContext(), intent);
        getContext().registerReceiver(bleDataReceiver, new IntentFilter(BleService.BROADCAST_BLE_DATA_ACTION));
        isBleServiceRegistered = true;
    }

    private void stopBluetooth() {
        getContext().stopService(new Intent(this.getContext(), BleService.class));
        logDebug("Stop BleService");
        if (isBleServiceRegistered) {
            getContext().unregisterReceiver(bleDataReceiver);
            isBleServiceRegistered = false;
        }
    }

    private BroadcastReceiver bleDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries one BleData advert. Its trigger ID is stored as the device's
            // MAC address, the key for all matching. A known device gets its new RSSI; an unknown
            // one is looked up on the server and added only when that call answers.
            if (Objects.equals(intent.getAction(), BleService.BROADCAST_BLE_DATA_ACTION)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    W9Device w9Device;
                    W9Device deviceToBeFirst = null;
                    W9Device deviceToBeLast = null;
                    BleData bleData = (BleData) extras.get(BleService.BLE_PARCELABLE);
                    W9Device newDevice = newDevice(bleData.getTriggerID(), bleData.getPhysicalIdAsBytes(), extras.getInt("rssi"));
                    if(deviceExists(newDevice)) {
                        // The default here is -100, while the device built above gets 0 when the
                        // extra is missing.
                        int rssiLevel = extras.getInt("rssi", -100);
                        w9Device = newDevice;
                        for (W9Device d : devices) {
                            if (d.getMacAddress().equals(newDevice.getMacAddress())) w9Device = d;
                        }
                        // Moves happen only when the RSSI crosses the close-range threshold,
                        // compared strictly. A level rising from below it to above moves the
                        // device to the front, and one falling from above to below moves it to the
                        // end. A level exactly at the threshold, before or after, causes no move,
                        // and the RSSI is then updated in place without a notify.
                        if(w9Device.getRssiLevel() < W9ScanningAdapter.CLOSE_RANGE_RSSI_VALUE && rssiLevel > W9ScanningAdapter.CLOSE_RANGE_RSSI_VALUE) {
                            deviceToBeFirst = w9Device;
                        }
                        if(w9Device.getRssiLevel() > W9ScanningAdapter.CLOSE_RANGE_RSSI_VALUE && rssiLevel < W9ScanningAdapter.CLOSE_RANGE_RSSI_VALUE) {
                            deviceToBeLast = w9Device;
                        }
                        w9Device.setRssiLevel(rssiLevel);
                    } else {
                        addDataToNewDevice(newDevice);
                        newDevice = null;
                    }
                    // Removing and then re-adding keeps a single entry per device; the full
                    // data-set refresh redraws the reordered list.
                    if (deviceToBeFirst != null) {
                        devices.remove(deviceToBeFirst);
                        devices.add(0, deviceToBeFirst);
                        adapter.notifyDataSetChanged();
                    } else if (deviceToBeLast != null) {
                        devices.remove(deviceToBeLast);
                        devices.add(deviceToBeLast);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        private boolean deviceExists(W9Device device) {
            for (W9Device d : devices) {
                if(d.getMacAddress().equals(device.getMacAddress())) {
                    return true;
                }
            }
            return false;
        }

        private W9Device addDataToNewDevice(W9Device w9Device) {
            // Asks the server for the config by physical ID in hex, and the callback copies the
            // fields it gets onto the new device. Id and domain are copied only when non-empty,
            // and storage mode is the inverse of the activated flag.
            w9ConfigAPIClient.getW9Config(w9Device.getPhysicalIdAsHex(), new W9ConfigAPIClient.W9DeviceGetConfigCallback() {
                @Override
                public void success(W9ConfigAPIClient.W9DeviceConfigResponse w9DeviceConfigResponse) {
                    if (w9DeviceConfigResponse != null) {
                        if (!TextUtils.isEmpty(w9DeviceConfigResponse.getId())) {
                            w9Device.setId(w9DeviceConfigResponse.getId());
                        }
                        if (!TextUtils.isEmpty(w9DeviceConfigResponse.getDomain())) {
                            w9Device.setDomain(w9DeviceConfigResponse.getDomain());
                        }
                        w9Device.setStorageModeOn(!w9DeviceConfigResponse.isActivated());
                        w9Device.setProtocol(w9DeviceConfigResponse.getProtocol());
                        w9Device.setConfigTemplate(w9DeviceConfigResponse.getConfigTemplate());
                        w9Device.setHardwareRevision(w9DeviceConfigResponse.getHardwareRevision());
                    }
                    // Added even for a null response, then with only MAC, physical ID and RSSI.
                    // A lookup started by an earlier broadcast of the same device may have added it.
                    // The list changes here, and the view updates run afterwards on the UI thread.
                    if (deviceExists(w9Device)) return;
                    devices.add(0, w9Device);
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        adapter.notifyItemInserted(0);
                        searchFoundCount.setText(String.format(getString(R.string.fragment_w9_scanning_sub_header), devices.size()));
                        recyclerView.smoothScrollToPosition(0);
                    });
                }

                @Override
                public void fail(String errorMessage) {
                    // On failure the device is only logged, not added, so a later broadcast from
                    // it starts another lookup.
                    Log.e(TAG, errorMessage);
                }
            });
            return w9Device;
        }

        private W9Device newDevice(String macAddress, byte[] physicalId, int rssiLevel) {
            W9Device device = new W9Device();
            device.setPhysicalId(physicalId);
            device.setMacAddress(macAddress);
            device.setRssiLevel(rssiLevel);
            return device;
        }
    };

    /**
     * Expired means the current time is after the expiration date that W9DataHolder keeps for the
     * token.
     */
    private boolean isTokenExpired() {
        Date currentTime = new Date();
        Date tokenExpirationDate = W9DataHolder.getTokenExpirationDate();
        return currentTime.after(tokenExpirationDate);
    }


    private void logDebug(String log) {
    }
}
