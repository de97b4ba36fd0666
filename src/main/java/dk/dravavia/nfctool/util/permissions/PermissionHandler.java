package dk.dravavia.nfctool.util.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Static checks of the runtime permissions the Bluetooth scan depends on, split by platform level.
 */
public class PermissionHandler {

    /**
     * Helper function that checks if the permission string is bluetooth related.
     *
     * @param permission The permission string
     * @return true if permission string contains bluetooth related permissions string, else false.
     */
    public static boolean isBluetoothPermission(String permission) {
        // The argument must not be null, since equals is called on it. Both location permissions
        // count as Bluetooth permissions here.
        return permission.equals(Manifest.permission.BLUETOOTH_SCAN)
                || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                || permission.equals(Manifest.permission.BLUETOOTH)
                || permission.equals(Manifest.permission.BLUETOOTH_CONNECT)
                || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * This function checks for permissions required for SDK Version S or higher
     *
     * @param context The context
     * @return true if some of the permissions are not granted, else false
     */
    @TargetApi(Build.VERSION_CODES.S)
    public static boolean permissionsNotGrantedForSDKVersionS(Context context) {
        // This returns true as soon as one check fails. ACCESS_COARSE_LOCATION and the legacy
        // BLUETOOTH permission are not checked on this path.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This function checks for permissions required for SDK Version Q or higher
     *
     * @param context The context
     * @return true if some of the permissions are not granted, else false
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean permissionsNotGrantedForSDKVersionQ(Context context) {
        // This path checks only fine location and legacy BLUETOOTH; BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT are not checked.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED;
    }
}
