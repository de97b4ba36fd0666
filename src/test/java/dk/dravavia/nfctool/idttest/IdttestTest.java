/*
 * Robolectric tests of the IDT test screen. A tap on Start asks for Bluetooth to be turned on,
 * then for the location permission, and once both are granted it starts BleService in the
 * foreground. The service turns advertised IDT frames into ble_data broadcasts, which the fragment
 * shows as position and trigger ID, with color, vibration and sound. The tests feed frames through
 * the service's registered ScanCallback and idle the main looper before reading the views. AppTry
 * reuses reset, openIdtTest and runService.
 */
package dk.dravavia.nfctool.idttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import app.log.LogManager;
import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.application.MainActivity;
import dk.dravavia.nfctool.ble.BleData;
import dk.dravavia.nfctool.standin.IdtAdvertiser;
import dk.dravavia.nfctool.util.service.BleService;
import dk.dravavia.nfctool.wlr.WlrTestTag;

@RunWith(RobolectricTestRunner.class)
public class IdttestTest {

    static final int[] TRIGGER = {10, 0, 0, 7};
    static final int[] OTHER = {10, 0, 0, 8};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh advertiser whose mode
     * starts at its default.
     */
    final IdtAdvertiser advertiser = new IdtAdvertiser("00:11:22:33:44:55");

    @Before
    public void setUp() {
        reset(app);
    }

    /** Bluetooth LE present and on, a sound the player can "play", and fresh logging state. */
    public static void reset(Application app) {
        WlrTestTag.forgetSnackbars();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Gives every data source a 150 ms media with no preparation delay, so the fragment's
        // player can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // LogManager keeps these fields static across tests; with prefKey and thread null, the
        // next LogManager reads the log preference again and starts a new HandlerThread.
        LogManager.prefKey = null;
        LogManager.enabled = false;
        LogManager.logWriter = null;
        LogManager.output = null;
        LogManager.thread = null;
    }

    /** Opens the IDT test screen from the drawer. */
    public static IdttestFragment openIdtTest(MainActivity activity) {
        // performIdentifierAction runs the drawer item as a tap would, and idling lets the
        // navigation commit so that getCurrentFragment returns the new fragment.
        activity.navigationView.getMenu().performIdentifierAction(R.id.navigation_drawer_idt, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (IdttestFragment) activity.getCurrentFragment();
    }

    /** Runs the service the fragment asked for and returns the callback it registered. */
    public static ScanCallback runService(Application app) {
        // Robolectric records the startService Intent without running the service; the service is
        // then built from that Intent and given create and onStartCommand with flags 0 and start
        // id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleService.class.getName(), started.getComponent().getClassName());
        BleService service = Robolectric.buildService(BleService.class, started).create()
                .startCommand(0, 1).get();
        assertEquals("ble_scan", shadowOf(service).getLastForegroundNotification().getChannelId());
        // Only the first registered callback is taken, and scan results are then delivered to it
        // by hand.
        return shadowOf(service.scanner).getScanCallbacks().iterator().next();
    }

    static String text(IdttestFragment fragment, int id) {
        return ((TextView) fragment.rootView.findViewById(id)).getText().toString();
    }

    static int color(IdttestFragment fragment) {
        return ((TextView) fragment.rootView.findViewById(R.id.idtIDTxt)).getCurrentTextColor();
    }

    @Test
    public void startShowsFramesAndStop() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdttestFragment fragment = openIdtTest(activity);
        assertTrue(activity.navigationView.getMenu().findItem(R.id.navigation_drawer_idt).isChecked());

        // Start asks to turn Bluetooth on, then for the location permission.
        fragment.rootView.findViewById(R.id.btnIdtScan).performClick();
        ShadowActivity shadowActivity = shadowOf(activity);
        // peek leaves the request queued, and receiveResult answers it by matching this Intent.
        Intent enable = shadowActivity.peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowActivity.receiveResult(enable, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Granted: the scan runs without a second tap.
        assertEquals("Stop", text(fragment, R.id.btnIdtScan));
        ScanCallback scan = runService(app);
        receive(scan, TRIGGER, 123);

        assertEquals("123", text(fragment, R.id.idtIDTxt));
        assertEquals("10.0.0.7", text(fragment, R.id.idtW9IDTxt));
        assertEquals(ContextCompat.getColor(app, R.color.greenPosition), color(fragment));
        assertTrue(shadowOf(fragment.vibrator).isVibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fragment.mediaPlayer).getState());

        // Locking first checks that Stop also clears the lock: besides stopping the service it
        // resets the position to "-", turns it gray, shows the open lock and unregisters the
        // presenter's receiver.
        fragment.lockImage.performClick();
        fragment.rootView.findViewById(R.id.btnIdtScan).performClick();
        assertEquals(BleService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start", text(fragment, R.id.btnIdtScan));
        assertEquals("-", text(fragment, R.id.idtIDTxt));
        assertEquals(ContextCompat.getColor(app, R.color.grayPosition), color(fragment));
        assertEquals(R.drawable.ic_lock_open,
                shadowOf(fragment.lockImage.getDrawable()).getCreatedFromResId());
        assertFalse(fragment.presenter.receiverRegistered);
    }

    @Test
    public void refusedBluetoothOrLocationShowsAnError() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdttestFragment fragment = openIdtTest(activity);
        ShadowActivity shadowActivity = shadowOf(activity);

        fragment.rootView.findViewById(R.id.btnIdtScan).performClick();
        // A cancelled enable shows bluetooth_error and stops there, so no permission is requested.
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.bluetooth_error), snackbar(activity));
        assertNull(shadowActivity.getLastRequestedPermission());

        fragment.rootView.findViewById(R.id.btnIdtScan).performClick();
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        // Bluetooth passes on the second try but location is denied: the error shows, no service
        // starts and the button goes back to Start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.location_error), snackbar(activity));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Start", text(fragment, R.id.btnIdtScan));
    }

    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Returns null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    /** Starts the scan with the permission already granted; returns the service's callback. */
    static ScanCallback startScan(MainActivity activity, IdttestFragment fragment) {
        // With the permission present before the tap, only the Bluetooth result has to be answered
        // before runService finds the started service.
        shadowOf((Application) activity.getApplicationContext())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fragment.rootView.findViewById(R.id.btnIdtScan).performClick();
        ShadowActivity shadowActivity = shadowOf(activity);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        return runService((Application) activity.getApplicationContext());
    }

    @Test
    public void serviceSendsEachNewIdtFrameOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScanCallback scan = startScan(activity, openIdtTest(activity));
        // Executor threads are counted before any frame, so the end can check that no timer thread
        // is left behind.
        long threads = poolThreads();

        // Scrambled with each of the firmware's modes, and plain.
        short[] positions = {123, -2, 4660, 7};
        // Each mode sends a different position, so every frame is new and each of the four must be
        // broadcast with its own position.
        for (int mode = 0; mode <= 3; mode++) {
            advertiser.mode = mode;
            advertiser.advertise(scan, TRIGGER, positions[mode]);
        }
        // The same frame again within 500 ms, and a frame without the IDT test reason.
        advertiser.advertise(scan, TRIGGER, (short) 7);
        scan.onScanResult(1, advertiser.scanResult(advertiser.frame(OTHER, 0x20, (short) 9)));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // There are only four broadcasts: the repeat of the last frame and the frame with another
        // reason are both dropped.
        assertEquals(4, sent.size());
        for (int i = 0; i < 4; i++) {
            Intent intent = sent.get(i);
            assertEquals("dk.dravavia.nfctool.ble_data", intent.getAction());
            // Broadcasts cross processes as parcels.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent received = Intent.CREATOR.createFromParcel(parcel);
            // The unparcelled Intent needs BleData's class loader before getParcelableExtra can
            // rebuild the object.
            received.setExtrasClassLoader(BleData.class.getClassLoader());
            BleData data = received.getParcelableExtra("ble_data");
            assertEquals("10.0.0.7", data.getTriggerID());
            // The index order shows that broadcasts keep the sending order and that each mode
            // decodes back to the position sent.
            assertEquals(positions[i], data.getLocalPosition());
            assertEquals("Unknown", data.getGeoLocation());
        }
        // Each frame's 500 ms validity timer ends its thread once it has run.
        Thread.sleep(1500);
        // 1.5 s is three times the 500 ms validity window, after which the pool count must not
        // exceed the count taken before the frames.
        assertTrue(poolThreads() <= threads);
    }

    static long poolThreads() {
        // Default Executors threads are named pool-N-thread-M, so the prefix picks out executor
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    /** The advertiser sends one IDT frame; the service broadcasts it to the screen. */
    void receive(ScanCallback scan, int[] triggerId, int position) {
        advertiser.advertise(scan, triggerId, (short) position);
        // Idling the main looper delivers the broadcast to the fragment before the caller reads
        // the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockCountsOnlyTheLockedTrigger() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdttestFragment fragment = openIdtTest(activity);
        ScanCallback scan = startScan(activity, fragment);

        receive(scan, TRIGGER, 1);
        // Locking after a frame from TRIGGER fixes the lock on that trigger and shows the closed
        // lock.
        fragment.lockImage.performClick();
        assertEquals(R.drawable.ic_lock, shadowOf(fragment.lockImage.getDrawable()).getCreatedFromResId());
        receive(scan, OTHER, 2);
        // The frame from OTHER is ignored, so the position stays 1; the next TRIGGER frame shows
        // 3.
        assertEquals("1", text(fragment, R.id.idtIDTxt));
        receive(scan, TRIGGER, 3);
        assertEquals("3", text(fragment, R.id.idtIDTxt));

        fragment.lockImage.performClick();
        assertEquals(R.drawable.ic_lock_open,
                shadowOf(fragment.lockImage.getDrawable()).getCreatedFromResId());
        receive(scan, OTHER, 4);
        // Once unlocked, a frame from OTHER is accepted again and its trigger ID is shown.
        assertEquals("10.0.0.8", text(fragment, R.id.idtW9IDTxt));
    }

    @Test
    public void threeSecondsWithoutAFrameTurnRed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdttestFragment fragment = openIdtTest(activity);
        ScanCallback scan = startScan(activity, fragment);
        // Right after start, before any frame arrives, the position color is red.
        assertEquals(ContextCompat.getColor(app, R.color.redPosition), color(fragment));

        receive(scan, TRIGGER, 1);
        assertEquals(ContextCompat.getColor(app, R.color.greenPosition), color(fragment));
        long start = System.currentTimeMillis();
        // get() waits in real time for the scheduled timeout task, and more than 2500 ms must pass
        // before it completes.
        fragment.presenter.timeoutTask.get();
        assertTrue(System.currentTimeMillis() - start > 2500);
        // The scheduler thread leaves the view to the main thread.
        assertEquals(ContextCompat.getColor(app, R.color.greenPosition), color(fragment));
        shadowOf(Looper.getMainLooper()).idle();
        // Only idling the main looper runs the update that the task posted, which turns the color
        // red.
        assertEquals(ContextCompat.getColor(app, R.color.redPosition), color(fragment));
    }
}
