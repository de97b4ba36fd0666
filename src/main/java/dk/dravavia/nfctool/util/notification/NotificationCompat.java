package dk.dravavia.nfctool.util.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import dk.dravavia.nfctool.R;

/**
 * This class creates the notification channels used by the app.
 */
public class NotificationCompat extends ContextWrapper {

    /**
     * Notifications for the BLE scan must post to this same channel id, or they go to no channel
     * that exists.
     */
    public static final String BLE_CHANNEL = "ble_scan";
    // must be unique for the different notification types
    public static final int NOTIFICATION_BLESCAN_ID = 2466;

    /**
     * Building this wrapper also creates the channels, so constructing it once before posting is
     * enough.
     */
    public NotificationCompat(Context base) {
        super(base);

        createNotificationChannels();
    }

    /**
     * This function creates the channels required for the BLE scan service notifications.
     */
    private void createNotificationChannels() {
        // create BLE scan notification channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O; older versions post without one.
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // Creating a channel whose id already exists keeps the user's settings for it, so repeated
        // construction is harmless.
        NotificationChannel bleScanChannel = new NotificationChannel(
                BLE_CHANNEL,
                getString(R.string.ble_channel),
                NotificationManager.IMPORTANCE_MIN);
        bleScanChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        bleScanChannel.setShowBadge(false);
        bleScanChannel.enableVibration(false);
        bleScanChannel.enableLights(false);

        notificationManager.createNotificationChannel(bleScanChannel);
    }

}
