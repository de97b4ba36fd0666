/*
 * Wraps a context and, while being built, registers a silent notification channel with the id
 * ble_scan, named from the ble_channel string. Below API 26, or when no notification manager is
 * returned, it only wraps the base context.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import dk.dravavia.fttool.R;

public class BleScanContext extends ContextWrapper {

    /**
     * Creates the notification channel used for BLE scanning.
     * @param base The current context
     */
    public BleScanContext(Context base) {
        super(base);
        // Notification channels exist only from API 26 (O), so earlier versions have nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Notifications must name the id ble_scan to land in this channel, and IMPORTANCE_MIN with
        // no badge, vibration or lights keeps them out of the way.
        NotificationChannel channel = new NotificationChannel(
                "ble_scan", getString(R.string.ble_channel),
                NotificationManager.IMPORTANCE_MIN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.enableLights(false);
        manager.createNotificationChannel(channel);
    }
}
