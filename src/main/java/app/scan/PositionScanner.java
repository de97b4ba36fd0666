/*
 * Runs a Bluetooth position scan. startScan starts BleService (as a foreground service from
 * Android Q on) and registers dataReceiver for the ble_data broadcast; stopScan stops the service
 * and unregisters it. When a broadcast's BleData passes the trigger filter, the view gets the
 * position, the trigger id, the new-position color and a vibration. A 3-second timeout on the
 * scheduler then switches to the timeout color unless another position comes first. Accepted
 * positions are also logged when LogManager is enabled. context must be set before starting or
 * stopping.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.log.LogEntry;
import app.log.LogManager;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.ble.BleData;
import dk.dravavia.nfctool.util.service.BleService;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PositionScanner {
    /**
     * When true, a broadcast passes only if its trigger id equals triggerFilter and triggerFilter
     * has at least 7 characters; with the default empty filter nothing passes.
     */
    public boolean filterByTrigger;

    /**
     * Registered without a handler, so onReceive runs on the main thread and can call the view
     * directly.
     */
    public BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Objects.equals(action, "dk.dravavia.nfctool.ble_data")) {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    BleData data = (BleData) extras.get("ble_data");

                    // Recorded for every broadcast, including ones the filter then rejects.
                    String triggerId = (PositionScanner.this.lastTriggerId = data.getTriggerID());

                    // With filtering on, only data from the configured trigger is accepted
                    boolean matchesTrigger =
                            !PositionScanner.this.filterByTrigger || (triggerFilter.length() >= 7 &&
                                    triggerId.equals(triggerFilter));

                    if (matchesTrigger) {
                        // Without a view nothing is shown and no timeout is scheduled, but the
                        // position is still logged.
                        if (PositionScanner.this.scanView != null) {

                            PositionScanner.this.scanView.showPositionText(Short.toString(data.getLocalPosition()));
                            PositionScanner.this.scanView.setStatusText(data.getTriggerID());
                            PositionScanner.this.scanView.setColor(
                                    ScanColor.COLOR_NEW_POSITION_RECEIVED);
                            PositionScanner.this.scanView.vibrate();
                            PositionScanner.this.scanView.onNewPosition();

                            // Cancelling the pending timeout restarts the 3000 ms window:
                            // positions at 0 and 2000 ms lead to one timeout at 5000 ms, not at
                            // 3000.
                            if (PositionScanner.this.timeoutTask != null &&
                                    !PositionScanner.this.timeoutTask.isDone()) {
                                PositionScanner.this.timeoutTask.cancel(true);
                            }
                            PositionScanner.this.timeoutTask =
                                    PositionScanner.this.scheduler.schedule(
                                            PositionScanner.this::onScanTimeout, 3000,
                                            TimeUnit.MILLISECONDS);
                        }
                        if (LogManager.enabled) {
                            StringBuilder pos = new StringBuilder();
                            // Builds comma-separated label and value pairs; commas in the geo
                            // location become spaces so it stays one field, so "55.6,12.5" is
                            // logged as "55.6 12.5".
                            pos.append("IDT Position:,")
                                    .append(Short.toString(data.getLocalPosition()))
                                    .append(",").append("GEO Location:,").append(data.getGeoLocation().replace(',', ' '))
                                    .append(",")
                                    .append("Trigger ID:,").append(data.getTriggerID());

                            final LogEntry entry = new LogEntry("INFO", pos.toString());
                            if (LogManager.output != null) {
                                // The write runs on the logger's handler, so logger must be set
                                // whenever LogManager.output is non-null.
                                PositionScanner.this.logger.handler.post(() -> LogManager.write(entry));
                            }
                        }
                    }
                }
            }
        }

    };

    public LogManager logger;
    public SharedPreferences prefs;

    /**
     * A single thread, used here only for the position timeout.
     */
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    public boolean scanning, receiverRegistered;

    public String triggerFilter = "",
            lastTriggerId = "";

    public ScheduledFuture<?> timeoutTask;

    public ScanView scanView;

    public Context context;

    public PositionScanner() {
        new Handler(Looper.getMainLooper());
        this.scanning = false;
        this.receiverRegistered = false;
        this.filterByTrigger = false;
    }

    /**
     * Sets the same color that startScan sets, so the display returns to the color it had before
     * the first position.
     */
    public void onScanTimeout() {
        // Runs on the scheduler thread, so the view is changed on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (this.scanView != null) {
                this.scanView.setColor(ScanColor.COLOR_POSITION_TIMEOUT);
            }
        });
    }

    /**
     * With bluetoothReady false only an error is shown; no service, receiver or flag changes.
     */
    public void startScan(boolean bluetoothReady) {
        if (bluetoothReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.context.startForegroundService(
                        new Intent(this.context, BleService.class));
            } else {
                this.context.startService(
                        new Intent(this.context, BleService.class));
            }

            this.context.registerReceiver(this.dataReceiver,
                    new IntentFilter("dk.dravavia.nfctool.ble_data"));
            // Tracks registration so stopScan unregisters only when needed.
            this.receiverRegistered = true;

            if (this.scanView != null) {
                this.scanView.setButtonText(R.string.btn_stop_idt_scan);
                this.scanView.setColor(ScanColor.COLOR_POSITION_TIMEOUT);
            }
            this.scanning = true;
        } else {
            if (this.scanView != null) {
                this.scanView.showErrorMessage(R.string.location_error);
            }
        }
    }

    /**
     * Enabled tells the view that Bluetooth is ready, and disabled shows the Bluetooth error; both
     * need a view to have any effect.
     */
    public void onBluetoothState(boolean isEnabled) {
        if (isEnabled) {
            // Run tasks on bluetooth ready
            if (scanView != null) {
                this.scanView.onBluetoothReady();
            }
        } else {
            if (scanView != null) {
                this.scanView.showErrorMessage(R.string.bluetooth_error);
            }
        }
    }

    public final void stopScan() {
        this.context.stopService(new Intent(this.context, BleService.class));

        // Unregister position receiver
        if (this.receiverRegistered) {
            // The flag guard matters because unregisterReceiver throws for a receiver that is not
            // registered.
            this.context.unregisterReceiver(this.dataReceiver);

            this.receiverRegistered = false;
        }
    }
}
