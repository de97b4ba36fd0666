/*
 * Scans every BLE advertisement and turns matching ones into BleData broadcasts. onStartCommand
 * starts one scan. leScanCallback checks each result's device name and first manufacturer company
 * ID, then parses W9-T records through WearableData and config records through
 * WearableDataW9Config. Each accepted result is sent with its RSSI via sendBroadcast. Repeats are
 * filtered by wearableDataList for W9-T payloads and by the static bluetoothDevices list for
 * config devices. W9-T results also drive the single GATT connection in mConnGatt, whose state
 * mGattcallback tracks in mStatus.
 */
package dk.dravavia.nfctool.ble;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import dk.dravavia.nfctool.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service that scans for BLE advertisements. It broadcasts a BleData for W9-T devices
 * and, in config mode, for W9-FT devices. Outside config mode it also opens a GATT connection to
 * a W9-T device.
 */
public class BleService extends Service {
    /**
     * broadcastResult stores the BleData under this extra key, so receivers must read it with the
     * same key.
     */
    public static final String BLE_PARCELABLE = "ble_data";
    public static final String BROADCAST_BLE_DATA_ACTION = "dk.dravavia.nfctool.ble_data";
    public static final String EXTRA_BLUETOOTH_DEVICE = "BT_DEVICE";

    /**
     * This list is static, so it outlives one service instance. onCreate clears it, handleW9FT
     * appends each newly seen config device, and bleDeviceExists searches it by address.
     */
    public static List<BluetoothDevice> bluetoothDevices = new ArrayList<>();


    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Becomes true once startScan has been called. onStartCommand uses it to avoid a second scan,
     * and onDestroy uses it to decide whether to stop one.
     */
    private boolean mScanning;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mDevice;
    /**
     * Holds the one GATT connection this service opens. Once set, it is reused for reconnects and
     * closed in onDestroy.
     */
    private BluetoothGatt mConnGatt;
    private int mStatus;
    private BluetoothAdapter mBTAdapter;
    /**
     * Config mode is chosen by a "data" extra in the start intent. It enables config-device
     * handling and stops new GATT connections.
     */
    boolean isW9Config = false;

    private Double latitude;
    private Double longitude;

    private static final String EQUIPMENT_NAME = "W9-T";
    private static final String EQUIPMENT_NAME_W9_CONFIG = "W9-FT";
    /**
     * getManufacturerData must return this company ID for a record to be handled.
     */
    private static final int MANUFACTURER_ID = 0x0451;


    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2466, buildNotification(getApplicationContext()));
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            mScanning = false;

            // The list is created only when an adapter exists. A scan also needs an adapter, so
            // isDataNew never sees the list null.
            wearableDataList = new ArrayList<>();

        }
        // Clearing the static list means each new service instance reports every config device
        // once more.
        bluetoothDevices.clear();
    }

    private List<WearableData> wearableDataList;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopScan runs only for a scan this instance started, with the same callback object.
        if (mScanning && mBluetoothAdapter != null && mBluetoothLeScanner != null) {
            logDebug("Stop scanning");
            mBluetoothLeScanner.stopScan(leScanCallback);
        }
        if (mConnGatt != null) mConnGatt.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only the key's presence counts, not its value; with no extras the previous mode is
            // kept.
            isW9Config = extras.containsKey("data");
        }

        // A repeated start command reuses the running scan. If no scan could be started, the
        // service stops itself at once.
        if (!mScanning) {
            mScanning = startBleScan();
        }
        if (!mScanning) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns whether a scan is running. It fails without the BLE system feature, or when the
     * adapter or its scanner is null. The scan starts with no filters, so every nearby
     * advertisement reaches leScanCallback and all matching happens there.
     */
    private boolean startBleScan() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mScanning = false;
            return false;
        }

        if (mBluetoothAdapter != null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner != null) {
                logDebug("Start scanning");
                mScanning = true;
                mBluetoothLeScanner.startScan(null, getScanSettings(), leScanCallback);
            }
        }

        return mScanning;
    }
    

    private List getScanFilters() {
        List scanList = new ArrayList<ScanFilter>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setManufacturerData(MANUFACTURER_ID, new byte[0]);
        scanList.add(builder.build());
        return scanList;
    }

    /**
     * Uses low-latency mode with a callback for every match, aggressive matching and one
     * advertisement per match, so results arrive as early as possible.
     */
    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
        return builder.build();
    }

    /**
     * Returns the company ID, not the payload. That is the first key, which is the smallest
     * because SparseArray keeps keys sorted, or 0 when there is none. A record with data for
     * 0x0451 and a smaller ID yields the smaller ID, so the callback skips it.
     */
    private int getManufacturerData(SparseArray<byte[]> manufacturerSpecificData) {
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
            return manufacturerSpecificData.keyAt(0);
        }
        return 0;
    }

    /**
     * Returns the first address line for the last known position, or "Unknown". GPS is preferred
     * over the network provider; with neither, it geocodes 0,0. Any exception, such as a geocoder
     * failure, is caught and also yields "Unknown". The chosen coordinates stay in latitude and
     * longitude.
     */
    public String getLocation() {

        String address = "Unknown";
        LocationManager nLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Fine or coarse permission is enough. With neither, no location is read and "Unknown"
            // is returned.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                Location locationGPS = nLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location locationNet = nLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (locationGPS != null) {
                    latitude = locationGPS.getLatitude();
                    longitude = locationGPS.getLongitude();
                } else if (locationNet != null) {
                    latitude = locationNet.getLatitude();
                    longitude = locationNet.getLongitude();
                } else {
                    latitude = 0.0;
                    longitude = 0.0;
                }

                Geocoder nGeocoder = new Geocoder(this, Locale.getDefault());
                List<Address> nListAddress = nGeocoder.getFromLocation(latitude, longitude, 1);

                if (nListAddress != null && nListAddress.size() > 0) {
                    Address nAddressInfo = nListAddress.get(0);
                    address = nAddressInfo.getAddressLine(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Check whether the received data has already been found
     *
     * @param wearableData the class containing all the parsed data
     */
    private boolean isDataNew(WearableData wearableData) {
        // First drops stored entries whose isValid() is now false, then compares by equals. A
        // payload equal to a still-valid stored one is rejected. Once that stored copy turns
        // invalid and is pruned, the same payload counts as new again and is stored and reported.
        boolean isNew = true;
        if (wearableDataList.size() > 0) {
            for (Iterator<WearableData> iterator = wearableDataList.iterator(); iterator.hasNext(); ) {
                WearableData w = iterator.next();
                if (!w.isValid()) iterator.remove();
            }

            if (wearableDataList.size() > 0) {
                for (int i = 0; i < wearableDataList.size(); i++)
                    if (wearableDataList.get(i).equals(wearableData)) isNew = false;
            }
        }

        if (isNew) wearableDataList.add(wearableData);
        return isNew;
    }

    /**
     * Builds the ongoing, minimum-priority notification on channel "ble_scan" that keeps the
     * service in the foreground.
     */
    private Notification buildNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "ble_scan");
        builder.setSmallIcon(R.drawable.ic_w9);
        builder.setContentTitle(context.getString(R.string.notification_blescan_title));
        builder.setContentText(context.getString(R.string.notification_blescan_text));

        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        return builder.build();
    }

    private void logDebug(String msg) {
    }

    private void logDebugBleDevice(String msg) {
    }

    /**
     * Receives every scan result because no filters are set. Results without a device name are
     * never broadcast. A W9-T name with the right company ID is handled even in config mode.
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            final ScanRecord record = result.getScanRecord();
            String localName = record.getDeviceName();
            if (localName != null) {
                if (localName.equals(EQUIPMENT_NAME) && getManufacturerData(record.getManufacturerSpecificData()) == MANUFACTURER_ID) {
                    handleW9T(result, record);
                } else if ((localName.equals(EQUIPMENT_NAME_W9_CONFIG) || localName.equals("W9-243") || localName.equals("W9-254")) && isW9Config && getManufacturerData(record.getManufacturerSpecificData()) == MANUFACTURER_ID) {
                    handleW9FT(result, record);
                }
            }
            // Only a W9-T device gets a GATT connection.
            if (EQUIPMENT_NAME.equals(localName) && getManufacturerData(record.getManufacturerSpecificData()) == MANUFACTURER_ID) connectToGatt(result);

        }

        private void connectToGatt(ScanResult result) {
            // mStatus starts at 0, which equals STATE_DISCONNECTED, so the first W9-T result opens a
            // connection. Later results reuse the same GATT object.
            if (mConnGatt == null && !isW9Config && mStatus == BluetoothProfile.STATE_DISCONNECTED) {
                logDebug("Create new connection");
                mDevice = result.getDevice();
                // autoConnect false requests a direct connection, and state changes arrive in
                // mGattcallback.
                mConnGatt = mDevice.connectGatt(getApplicationContext(), false, mGattcallback);
                mStatus = BluetoothProfile.STATE_CONNECTING;
            } else if (!isW9Config) {
                if (mConnGatt != null) {
                    logDebug("re-connect and re-discover Services");
                    mConnGatt.connect();
                    mConnGatt.discoverServices();
                } else {
                    logDebugBleDevice("state error");
                }
            }
        }


        // Parses the whole raw advertisement and broadcasts only when it is valid and isDataNew
        // accepts it, so a repeated payload is sent once. The trigger ID and the physical ID both
        // come from the parsed ID; the physical ID is that string's bytes in the default charset.
        private void handleW9T(ScanResult result, ScanRecord record) {
            // Get the data from W9 bracelet
            WearableData wearableData = new WearableData(record.getBytes(), AdvertiserReason.IDT_TEST, EQUIPMENT_NAME);
            if (wearableData.isValid() && isDataNew(wearableData)) {
                BleData data = new BleData.Builder()
                        .setTriggerType(wearableData.getAdvertiser())
                        .setAdvertiserReason(wearableData.getAdvertiserReason())
                        .setAlarmReason(wearableData.getAlarmReason())
                        .setTriggerID(wearableData.getId())
                        .setGeoLocation(getLocation())
                        .setLocalPosition(wearableData.getPosition())
                        .setPhysicalId(wearableData.getId().getBytes())
                        .build();
                broadcastResult(result, data);
            }
            logDebugBleDevice("W9 found from 0x0" + Integer.toHexString(getManufacturerData(record.getManufacturerSpecificData())));
        }

        private void handleW9FT(ScanResult result, ScanRecord record) {
            // Config devices are deduplicated by address, so each is broadcast once per service
            // instance, whatever its later payloads contain.
            if (!bleDeviceExists(result.getDevice())) {
                logDebugBleDevice("Found new ble device " + result.getDevice().getAddress());
                WearableDataW9Config wearableData = new WearableDataW9Config(record.getBytes(), AdvertiserReason.NONE, EQUIPMENT_NAME_W9_CONFIG);
                // Takes bytes 1 to 4 of this company's payload and skips byte 0; for example,
                // [p0,p1,p2,p3,p4,p5] gives [p1,p2,p3,p4]. A payload shorter than 5 bytes is
                // padded with zeros by copyOfRange.
                byte[] bytes = Arrays.copyOfRange(record.getManufacturerSpecificData().get(MANUFACTURER_ID), 1, 5);
                BleData data = new BleData.Builder()
                        .setTriggerType(wearableData.getAdvertiser())
                        .setAdvertiserReason(wearableData.getAdvertiserReason())
                        .setAlarmReason(wearableData.getAlarmReason())
                        .setTriggerID(result.getDevice().getAddress())
                        .setGeoLocation(getLocation())
                        .setLocalPosition(wearableData.getPosition())
                        .setPhysicalId(bytes)
                        .build();
                broadcastResult(result, data);

                // The address is recorded after the broadcast, so the next advertisement from it
                // is skipped.
                bluetoothDevices.add(result.getDevice()
                );
            }
        }

        // Sends an implicit broadcast with BROADCAST_BLE_DATA_ACTION. It carries the BleData as a
        // Parcelable and the signal strength as the int extra "rssi".
        private void broadcastResult(ScanResult result, BleData data) {
            Intent intent = new Intent();
            intent.putExtra(BLE_PARCELABLE, data);
            intent.putExtra("rssi", result.getRssi());
            intent.setAction(BROADCAST_BLE_DATA_ACTION);
            sendBroadcast(intent);
        }

        private boolean bleDeviceExists(BluetoothDevice bluetoothDevice) {
            for (BluetoothDevice b : bluetoothDevices) {
                if (b.getAddress().equals(bluetoothDevice.getAddress())) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * On connect, this records the state and starts service discovery; a disconnect sets mStatus
     * back to STATE_DISCONNECTED. Because mConnGatt stays non-null, later W9-T results reconnect
     * through connectToGatt's second branch.
     */
    private final BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logDebug("BluetoothGattCallback CONNECTED");
                mStatus = newState;
                mConnGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logDebug("BluetoothGattCallback DISCONNECTED");
                mStatus = newState;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService sv : gatt.getServices()) {
                if (sv != null && sv.getUuid() != null) {
                    if (BleUuid.SERVICE_DEVICE_INFORMATION.equalsIgnoreCase(sv.getUuid()
                            .toString())) {

                    } else if (BleUuid.SERVICE_IMMEDIATE_ALERT.equalsIgnoreCase(sv.getUuid()
                            .toString())) {

                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String data = "";
                if (BleUuid.CHAR_MANUFACTURER_NAME_STRING.equalsIgnoreCase(characteristic.getUuid().toString())) {
                    data = characteristic.getStringValue(0);
                } else if (BleUuid.CHAR_SERIAL_NUMBEAR_STRING.equalsIgnoreCase(characteristic.getUuid().toString())) {
                    data = characteristic.getStringValue(0);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }
    };

    /**
     * Holds base-UUID forms of standard 16-bit services 0x180A, 0x180F and 0x1802 and related
     * characteristics. Matching uses equalsIgnoreCase against UUID.toString(), which is lowercase,
     * so the upper-case F in the battery service string still matches.
     */
    public class BleUuid {
        public static final String SERVICE_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
        public static final String SERVICE_W9_OPERATIONS = "ac001000-5359-4fb8-b8bb-cc9df3b82905";
        public static final String SERVICE_BATTERY_SERVICE = "0000180F-0000-1000-8000-00805f9b34fb";
        public static final String SERVICE_IMMEDIATE_ALERT = "00001802-0000-1000-8000-00805f9b34fb";

        // device information service characteristic UUID
        public static final String CHAR_MANUFACTURER_NAME_STRING = ""
                + "00002a29-0000-1000-8000-00805f9b34fb";

        public static final String CHAR_MODEL_NUMBER_STRING = ""
                + "00002a24-0000-1000-8000-00805f9b34fb";

        public static final String CHAR_SERIAL_NUMBEAR_STRING = ""
                + "00002a25-0000-1000-8000-00805f9b34fb";

        // battery service charateristic UUID
        public static final String CHAR_BATTERY_LEVEL = ""
                + "00002a19-0000-1000-8000-00805f9b34fb";

        // alert level service characteristic UUID
        public static final String CHAR_ALERT_LEVEL = ""
                + "00002a06-0000-1000-8000-00805f9b34fb";
    }
}
