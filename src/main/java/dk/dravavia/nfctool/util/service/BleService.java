/*
 * Foreground service that scans BLE advertisements and broadcasts one BleData for each newly seen
 * valid wearable record. onCreate builds a minimal-priority ongoing notification, calls
 * startForeground, fetches the Bluetooth adapter and creates the device list. onStartCommand
 * starts a single filtered scan when BLE, an adapter and a scanner are available, and otherwise
 * stops the service. scanCallback parses matching records, drops duplicates against the device
 * list, attaches a reverse-geocoded last-known location and sends the result with the action
 * "dk.dravavia.nfctool.ble_data". onDestroy stops the scan, and binding is not supported.
 */
package dk.dravavia.nfctool.util.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import dk.dravavia.nfctool.ble.AdvertiserReason;
import dk.dravavia.nfctool.ble.AlarmReason;
import dk.dravavia.nfctool.ble.BleData;
import dk.dravavia.nfctool.ble.WearableData;

import dk.dravavia.fttool.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BleService extends Service
{
	public final static String TAG = BleService.class.getSimpleName();

	/**
	 * Null when the device has no Bluetooth adapter. In that case no scan is ever started.
	 */
	public BluetoothAdapter adapter;
	public BluetoothLeScanner scanner;

	/**
	 * Guards onStartCommand so that repeated start requests do not register a second scan.
	 */
	public boolean scanning;

	/**
	 * Created in onCreate only when an adapter exists. A scan needs that same adapter, so the list
	 * is present whenever the callback runs.
	 */
	public List<WearableData> devices;

	/**
	 * Last fix used for geocoding. It is set to 0.0 when no provider has a last-known location.
	 */
	public Double latitude;
	public Double longitude;

	public ScanCallback scanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			ScanRecord record = result.getScanRecord();

			final String deviceName;
			if((deviceName = record.getDeviceName()) != null)
			{
				// Two checks must pass: the advertised name must equal the fixed name, and the
				// lowest manufacturer id must be 1105. A record carrying ids 76 and 1105 has 76
				// first, so it is skipped.
				if(deviceName.equals("W9-T") && getFirstManufacturerId(BleService.this, record.getManufacturerSpecificData()) == 1105)
				{
					// The whole raw advertisement is parsed, tagged with the IDT_TEST reason and
					// the same device name.
					WearableData data = new WearableData(record.getBytes(), AdvertiserReason.IDT_TEST, "W9-T");
					if(data.isValid())
					{
						boolean isNew = true;
						if(devices.size() > 0)
						{
							// Invalid entries are purged before the duplicate check. Equality is
							// decided by WearableData.equals.
							for(Iterator<WearableData> iterator = devices.iterator(); iterator.hasNext(); )
							{
								final WearableData next = iterator.next();
								if(!next.isValid())
								{
									iterator.remove();
								}
							}

							if(devices.size() > 0)
							{
								// The loop does not stop at a match; one equal entry is enough to
								// mark the record as already seen.
								for(int i = 0; i < devices.size(); i++)
								{
									//Check if object exists
									final WearableData localData = devices.get(i);
									if(localData.equals(data))
									{
										isNew = false;
									}
								}
							}
						}

						if(isNew)
						{
							devices.add(data);
						}

						if(isNew)
						{
							// Only the first sighting of a record builds and broadcasts a BleData;
							// later equal records change nothing.
							BleData.Builder builder = new BleData.Builder();
							builder.setTriggerType(data.getAdvertiser());
							AdvertiserReason deviceType = data.getAdvertiserReason();
							// A missing advertiser reason is reported as NONE.
							if(deviceType == null)
							{
								deviceType = AdvertiserReason.NONE;
							}
							builder.setAdvertiserReason(deviceType);
							AlarmReason pushMode = AlarmReason.valueOf(data.getAlarm_legacy());
							if(pushMode == null)
							{
								pushMode = AlarmReason.NO_PUSH;
							}
							builder.setAlarmReason(pushMode);
							builder.setTriggerID(data.getId());

							// Stays "Unknown" when no location permission is granted, the geocoder
							// returns no address or any step throws.
							String address = "Unknown";
							final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							try
							{
								// Either the fine or the coarse location permission is enough.
								if(ContextCompat.checkSelfPermission(BleService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
								   ContextCompat.checkSelfPermission(BleService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
								{
									final Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
									final Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

									// GPS is preferred over the network provider. With neither,
									// 0.0/0.0 is still passed to the geocoder.
									if(gpsLocation != null)
									{
										latitude = gpsLocation.getLatitude();
										longitude = gpsLocation.getLongitude();
									}
									else if(networkLocation != null)
									{
										latitude = networkLocation.getLatitude();
										longitude = networkLocation.getLongitude();
									}
									else
									{
										latitude = 0.0d;
										longitude = 0.0d;
									}

									final Geocoder geocoder = new Geocoder(BleService.this, Locale.getDefault());
									// Asks for at most one result and uses its first address line.
									final List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
									if(addresses != null && addresses.size() > 0)
									{
										final Address fetchedAddress = addresses.get(0);
										address = fetchedAddress.getAddressLine(0);
									}
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							builder.setGeoLocation(address);
							builder.setLocalPosition(data.getPosition());
							BleData bleData = new BleData(builder);
							// Sent as an implicit broadcast; receivers must register for this
							// action string.
							final Intent intent = new Intent();
							intent.putExtra("ble_data", bleData);
							intent.setAction("dk.dravavia.nfctool.ble_data");
							sendBroadcast(intent);
						}
					}

					Integer.toHexString(getFirstManufacturerId(BleService.this, record.getManufacturerSpecificData()));
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final Bundle extras = intent.getExtras();

		if(!scanning)
		{
			// Without the BLE feature scanning stays false, and the service stops itself below.
			if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
				scanning = false;
			}
			else
			{
				if(adapter != null)
				{
					scanner = adapter.getBluetoothLeScanner();
					if(scanner != null)
					{
						scanning = true;
						ArrayList<ScanFilter> filters = new ArrayList<>();
						// Scan filter keyed on manufacturer id 1105 with an empty data pattern.
						ScanFilter filter = new ScanFilter.Builder()
								.setManufacturerData(1105, new byte[]{})
								.build();
						filters.add(filter);

						// Low-latency mode that reports every match, with aggressive matching on a
						// single advertisement.
						final ScanSettings settings = new ScanSettings.Builder()
								.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
								.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
								.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
								.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
								.build();


						scanner.startScan(filters, settings, scanCallback);
					}
				}
			}
		}

		// Reached when there is no BLE, no adapter or no scanner; the foreground service then ends
		// at once.
		if(!scanning)
		{
			stopSelf();
		}

		// The system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * SparseArray keys are kept in ascending order, so keyAt(0) is the lowest manufacturer id.
	 * Null or empty data returns 0.
	 */
	public static int getFirstManufacturerId(BleService service, SparseArray<byte[]> manufacturerSpecificData)
	{
		if(manufacturerSpecificData != null && manufacturerSpecificData.size() > 0)
		{
			return manufacturerSpecificData.keyAt(0);
		}
		return 0x0000;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the scan only if onStartCommand actually started one.
		if(scanning && adapter != null)
		{
			if(scanner != null)
			{
				scanner.stopScan(scanCallback);
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Context context = getApplicationContext();
		// This Notification only carries default field values that are copied into the builder
		// below.
		Notification mNotification = new Notification();
		ArrayList<NotificationCompat.Action> mActions;

		ArrayList<NotificationCompat.Action> mInvisibleActions;
		mActions = new ArrayList<>();
		mInvisibleActions = new ArrayList<>();

		final Bundle extras = new Bundle();
		mNotification.when = System.currentTimeMillis();
		mNotification.audioStreamType = Notification.STREAM_DEFAULT;
		ArrayList<String> mPeople = new ArrayList<>();
		mNotification.icon = R.drawable.ic_w9;
		CharSequence mContentTitle = context.getString(R.string.notification_blescan_title);
		// Title and text are cut to 5120 characters. A 6000-character title keeps only its first
		// 5120.
		if(mContentTitle != null && mContentTitle.length() > 5120)
		{
			mContentTitle = mContentTitle.subSequence(0, 5120);
		}
		CharSequence mContentText = context.getString(R.string.notification_blescan_text);
		if(mContentText != null && mContentText.length() > 5120)
		{
			mContentText = mContentText.subSequence(0, 5120);
		}
		// FLAG_ONGOING_EVENT is read back below as setOngoing(true).
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

		final Notification.Builder builder;
		// From Android O the builder is tied to the "ble_scan" channel id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			builder = new Notification.Builder(context, "ble_scan");
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		Bundle invisibleActionBundles;
		Bundle carExtensions;
		Iterator<String> personIterator = mPeople.iterator();
		builder.setWhen(mNotification.when)
				 .setSmallIcon(mNotification.icon, mNotification.iconLevel)
				 .setContent(mNotification.contentView)
				 .setTicker(mNotification.tickerText, null)
				 .setVibrate(mNotification.vibrate)
				 .setLights(mNotification.ledARGB, mNotification.ledOnMS, mNotification.ledOffMS)
				 .setOngoing((mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
				 .setOnlyAlertOnce((mNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
				 .setAutoCancel((mNotification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
				 .setDefaults(mNotification.defaults)
				 .setContentTitle(mContentTitle)
				 .setContentText(mContentText)
				 .setContentInfo(null)
				 .setContentIntent(null)
				 .setDeleteIntent(mNotification.deleteIntent)
				 .setFullScreenIntent(null, (mNotification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
				 .setLargeIcon((Bitmap) null)
				 .setNumber(0)
				 .setProgress(0, 0, false);
		builder.setSubText(null)
				 .setUsesChronometer(false)
				 .setPriority(Notification.PRIORITY_MIN);
		for(NotificationCompat.Action mAction : mActions)
		{
			IconCompat icon = mAction.getIcon() != 0 ? IconCompat.createWithResource(context, mAction.getIcon()) : null;
			Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon != null ? icon.toIcon() : null, null, null);
			Bundle actionExtras = new Bundle();
			actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				actionBuilder.setAllowGeneratedReplies(false);
			}
			actionExtras.putInt("android.support.action.semanticAction", NotificationCompat.Action.SEMANTIC_ACTION_NONE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				actionBuilder.setContextual(false);
			}
			actionExtras.putBoolean("android.support.action.showsUserInterface", false);
			actionBuilder.addExtras(actionExtras);
			builder.addAction(actionBuilder.build());
		}
		builder.setShowWhen(true);
		builder.setLocalOnly(false)
				 .setGroup(null)
				 .setGroupSummary(false)
				 .setSortKey(null);
		builder.setCategory(null)
				 .setColor(Notification.COLOR_DEFAULT)
				 .setVisibility(Notification.VISIBILITY_PRIVATE)
				 .setPublicVersion(null)
				 .setSound(mNotification.sound, mNotification.audioAttributes);
		for(; personIterator.hasNext(); )
		{
			builder.addPerson(personIterator.next());
		}
		Bundle mExtras;
		if(mInvisibleActions.size() > 0)
		{
			mExtras = new Bundle();
			carExtensions = mExtras.getBundle("android.car.EXTENSIONS");
			if(carExtensions == null)
			{
				carExtensions = new Bundle();
			}
			invisibleActionBundles = new Bundle();
			for(int i = 0; i < mInvisibleActions.size(); i++)
			{
				invisibleActionBundles.putBundle(Integer.toString(i), mInvisibleActions.get(i).getExtras());
			}
			carExtensions.putBundle("invisible_actions", invisibleActionBundles);
			mExtras.putBundle("android.car.EXTENSIONS", carExtensions);
			extras.putBundle("android.car.EXTENSIONS", carExtensions);
		}
		else
		{
			mExtras = null;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			builder.setExtras(mExtras)
					 .setRemoteInputHistory((CharSequence[]) null);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
					 .setShortcutId(null)
					 .setTimeoutAfter(0)
					 .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
			if(!TextUtils.isEmpty("ble_scan"))
			{
				// On Android O and later, sound, defaults, lights and vibration are all cleared.
				builder.setSound(null)
						 .setDefaults(0)
						 .setLights(0, 0, 0)
						 .setVibrate(null);
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			builder.setAllowSystemGeneratedContextualActions(true);
			builder.setBubbleMetadata(null);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
		}
		else
		{
			// Below Android N the extras bundle is attached here; on N and later setExtras was
			// already called above.
			builder.setExtras(extras);
		}
		//Start foreground service
		// Promoted to foreground in onCreate, before onStartCommand starts scanning. The
		// notification id must be nonzero.
		startForeground(2466, builder.build());

		final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter returns null on hardware without Bluetooth, which leaves devices null and
		// adapter unset.
		adapter = manager.getAdapter();
		if(adapter != null)
		{
			adapter = manager.getAdapter();

			scanning = false;

			devices = new ArrayList<>();
		}
	}
}
