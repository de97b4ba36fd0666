/*
 * Runs a scan screen that shows readings broadcast by BleService. onIdtScanClick starts a chain: a
 * Bluetooth check, then view.requestPermissions, then hasLocationPermission, which starts the
 * service and registers the receiver. Each accepted broadcast updates the view, vibrates and plays
 * a sound, is logged, and restarts a 3-second timer that changes the scan colour when it runs out.
 * A lock can pin acceptance to one trigger ID. The class also reads and writes log preferences and
 * emails the logger's file. setContext and setLogger must be called before scanning or before any
 * dialog or email call, because those paths use mContext, prefs and logger without checks.
 */
package dk.dravavia.nfctool.idttest;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.ble.BleData;
import dk.dravavia.nfctool.ble.BleService;
import dk.dravavia.nfctool.core.Presenter;
import dk.dravavia.nfctool.dialog.LogDialogData;
import dk.dravavia.nfctool.logging.Logger;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IdttestPresenter implements Presenter<IdttestView> {

    private static final String TAG = IdttestPresenter.class.getName();

    /**
     * In milliseconds. When 3000 ms pass after the last accepted reading, the colour changes from
     * new-position to timeout.
     */
    private static final int POSITION_TIMEOUT = 3000;

    private BroadcastReceiver bleDataReceiver;
    /**
     * Timeouts wait on this single background thread, not on the main thread.
     */
    private final ScheduledExecutorService scheduledBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduledPositionTimeout;
    private SharedPreferences prefs;
    private IdttestView view;
    private Logger logger;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private boolean isScanning = false;
    /**
     * Guards unregisterReceiver. Android throws IllegalArgumentException when a receiver that is
     * not registered is unregistered.
     */
    private boolean isBleServiceRegistered = false;
    private boolean isW9IdLocked = false;
    /**
     * Pinned trigger ID. Only IDs equal to it pass while the lock is on.
     */
    private String w9LockedId = "";
    /**
     * Most recent trigger ID seen. onLockW9ID copies it into w9LockedId.
     */
    private String lastW9Id = "";

    public IdttestPresenter() {
        bleDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Objects.equals(intent.getAction(), BleService.BROADCAST_BLE_DATA_ACTION)) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        BleData bleData = (BleData) bundle.get(BleService.BLE_PARCELABLE);
                        // Recorded before the filter, so pressing the lock captures the latest ID
                        // even when that reading was rejected.
                        lastW9Id = bleData.getTriggerID();
                        if (isW9Accepted(bleData.getTriggerID())) {
                            if (view != null) {
                                // The local position is shown as decimal text.
                                view.setIdtID(Short.toString(bleData.getLocalPosition()));
                                view.setW9ID(bleData.getTriggerID());
                                view.setScanColor(ScanColor.COLOR_NEW_POSITION_RECEIVED);
                                view.vibrate();
                                view.playSound();
                                // Each accepted reading restarts the timer. For example, readings
                                // at 0 s and 2 s switch the colour at 5 s.
                                scheduleTimeout();
                            }
                            // Logged for every accepted reading, even when no view is attached.
                            logger.logInfoAsync(bleData);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onViewAttached(IdttestView view) {
        this.view = view;
        // Idle state: start-scan label and passive colour.
        if (view != null) {
            view.setButtonScanText(R.string.btn_start_idt_scan);
            view.setScanColor(ScanColor.COLOR_PASSIVE);
        }
    }

    @Override
    public void onViewDetached() {
        this.view = null;
        // Stops the service, unregisters the receiver and cancels any pending timeout. The lock
        // state is left as it is.
        stopBluetooth();
        isScanning = false;
        if (scheduledPositionTimeout != null) {
            scheduledPositionTimeout.cancel(true);
        }
    }

    public void updateView() {

    }

    public void setContext(Context context) {
        mContext = context;
        // Every pref_* lookup later reads from this default preference file.
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void onIdtScanClick() {
        if (!isScanning) {
            setupBluetooth();
        } else {
            // The stop branch resets the labels to their placeholder strings, shows the open lock
            // and sets the passive colour.
            stopBluetooth();
            if (view != null) {
                view.setButtonScanText(R.string.btn_start_idt_scan);
                view.setIdtID(mContext.getResources().getString(R.string.idt_id));
                view.setW9ID(mContext.getResources().getString(R.string.w9_id));
                view.setLockImage(mContext.getDrawable(R.drawable.ic_lock_open));
                view.setScanColor(ScanColor.COLOR_PASSIVE);
                if (scheduledPositionTimeout != null) {
                    scheduledPositionTimeout.cancel(true);
                }
            }
            isScanning = false;
            // Lock state is cleared even when no view is attached, so the next scan accepts every
            // ID.
            isW9IdLocked = false;
            w9LockedId = "";
            lastW9Id = "";
        }
    }

    public void onLockW9ID() {
        if (isW9IdLocked) {
            isW9IdLocked = false;
            if (view != null) {
                view.setLockImage(mContext.getDrawable(R.drawable.ic_lock_open));
            }
        } else {
            isW9IdLocked = true;
            // Takes whatever ID was seen last. If the lock is pressed before any reading, this is
            // "", and isW9Accepted then rejects everything until the lock is released.
            w9LockedId = lastW9Id;
            if (view != null) {
                view.setLockImage(mContext.getDrawable(R.drawable.ic_lock));
            }
        }
    }

    /**
     * Last step of the start chain. Scanning begins only when the permission is granted.
     */
    public void hasLocationPermission(boolean hasPermissions) {
        if (hasPermissions) {
            startBleService();
            if (view != null) {
                view.setButtonScanText(R.string.btn_stop_idt_scan);
                // The timeout colour marks a running scan that is waiting for a reading.
                view.setScanColor(ScanColor.COLOR_POSITION_TIMEOUT);
            }
            isScanning = true;
        } else {
            if (view != null) {
                view.postError(R.string.location_error);
            }
        }
    }

    public void hasBluetooth(boolean hasBluetooth) {
        if (hasBluetooth) {
            if (view != null) {
                // Bluetooth is available, so the next step is for the view to ask for permissions.
                view.requestPermissions();
            }
        } else {
            if (view != null) {
                view.postError(R.string.bluetooth_error);
            }
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void getDialogData() {
        if (view != null) {
            // Missing preferences read as "" for filename and email and false for logging.
            String filename = prefs.getString(mContext.getResources().getString(R.string.pref_filename_log), "");
            LogDialogData data = new LogDialogData.Builder()
                    .setFilename(filename)
                    .setEmail(prefs.getString(mContext.getResources().getString(R.string.pref_email_log), ""))
                    .setLogEnable(prefs.getBoolean(mContext.getResources().getString(R.string.pref_system_log), false))
                    .build();
            // Points the logger at the stored filename as well, so writes go to the file the
            // dialog shows.
            logger.setFilename(filename);
            view.setDialogData(data);
        }
    }

    public void onSetFilename(String filename) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getResources().getString(R.string.pref_filename_log), filename);
        editor.apply();
        logger.setFilename(filename);
    }

    public void onEnableLog(Boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the flag only. The logger is not called here.
        editor.putBoolean(mContext.getResources().getString(R.string.pref_system_log), isEnabled);
        editor.apply();
    }

    public void onSetEmail(String email) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getResources().getString(R.string.pref_email_log), email);
        editor.apply();
    }

    public void onSendEmail() {
        File file = logger.getLogfile();
        if (file != null) {
            // An email is offered only for a log file that exists and is not empty. Otherwise the
            // view shows email_error.
            if (file.exists() && file.length() != 0) {

                // FileProvider throws IllegalArgumentException if this authority has no matching
                // provider or the file lies outside its configured paths.
                Uri contentUri = FileProvider.getUriForFile(
                        mContext,
                        "dk.dravavia.fttool.provider",
                        file);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                // Lets the receiving app read the content URI.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The recipient is the stored email address, or "" when none is stored.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{prefs.getString(mContext.getResources().getString(R.string.pref_email_log), "")});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log from IDT Test");
                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                try {
                    mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    // Shown as soon as the chooser starts, not when a mail is actually sent.
                    view.postError(R.string.email_send);
                } catch (ActivityNotFoundException ex) {
                    // No app available to send the e-mail; ignored.
                }
            } else {
                view.postError(R.string.email_error);
            }
        } else {
            view.postError(R.string.email_error);
        }

    }

    private void setupBluetooth() {
        // With no adapter, or Bluetooth turned off, the view is asked to enable Bluetooth.
        // Otherwise the chain continues to the permission request.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            if (view != null) {
                view.enableBluetooth();
            }
        } else {
            hasBluetooth(true);
        }
    }

    private void startBleService() {
        // Android Q and later use startForegroundService. Earlier versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mContext.startForegroundService(new Intent(mContext, BleService.class));
        } else {
            mContext.startService(new Intent(mContext, BleService.class));
        }
        mContext.registerReceiver(bleDataReceiver,
                new IntentFilter(BleService.BROADCAST_BLE_DATA_ACTION), Context.RECEIVER_NOT_EXPORTED);
        isBleServiceRegistered = true;
    }

    private void stopBluetooth() {
        // stopService is called unconditionally. unregisterReceiver is called only when the flag
        // shows a registration.
        mContext.stopService(new Intent(mContext, BleService.class));
        if (isBleServiceRegistered) {
            mContext.unregisterReceiver(bleDataReceiver);
            isBleServiceRegistered = false;
        }
    }

    private boolean isW9Accepted(String id) {
        if (isW9IdLocked) {
            // Both conditions must hold. For example, with "" locked the length is 0, which is
            // below 7, so nothing matches. A seven-character locked ID accepts only readings with
            // that exact ID.
            return w9LockedId.length() >= 7 && id.equals(w9LockedId);
        } else {
            return true;
        }
    }

    private void scheduleTimeout() {
        // A timer that is still pending is cancelled before the new one is scheduled, so at most
        // one runs at a time.
        if (scheduledPositionTimeout == null || scheduledPositionTimeout.isDone()) {
            // Do nothing
        } else {
            scheduledPositionTimeout.cancel(true);
        }
        // Waits on the single background executor thread; the view is changed on the main thread.
        scheduledPositionTimeout = scheduledBackgroundExecutor.schedule(
                () -> uiHandler.post(() -> {
                    if (view != null) {
                        view.setScanColor(ScanColor.COLOR_POSITION_TIMEOUT);
                    }
                }), POSITION_TIMEOUT, TimeUnit.MILLISECONDS);
    }
}
