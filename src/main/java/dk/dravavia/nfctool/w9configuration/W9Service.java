/*
 * Checks whether the current login may update a W9 device, then navigates the given activity's
 * navigation host to the matching screen. The permission request sends the device's physical ID in
 * hex through one config client that every call shares.
 */
package dk.dravavia.nfctool.w9configuration;

import android.app.Activity;
import android.os.Bundle;

import androidx.navigation.Navigation;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.w9configuration.api.W9ConfigAPIClient;
import dk.dravavia.nfctool.w9configuration.model.W9Device;

public class W9Service {

    private static W9ConfigAPIClient w9ConfigAPIClient = new W9ConfigAPIClient();

    public static void verifyUpdatePermissionsAndDirect (W9Device w9Device, Activity activity) {

        // Both outcomes put the device under "device" and its MAC address under "index". Success
        // opens the connect screen, and failure opens the no-access screen.
        W9ConfigAPIClient.VerifyPermissionsCallback verifyPermissionsCallback = new W9ConfigAPIClient.VerifyPermissionsCallback() {
            @Override
            public void success() {
                Bundle bundle = new Bundle();
                bundle.putSerializable("device", w9Device);
                bundle.putSerializable("index", w9Device.getMacAddress());
                Navigation.findNavController(activity,  R.id.navigation_host_fragment).navigate(R.id.w9DeviceConnect, bundle);
            }

            @Override
            public void fail() {
                Bundle bundle = new Bundle();
                bundle.putSerializable("device", w9Device);
                bundle.putSerializable("index", w9Device.getMacAddress());
                Navigation.findNavController(activity,  R.id.navigation_host_fragment).navigate(R.id.w9DeviceViewNoAccess, bundle);
            }
        };

        w9ConfigAPIClient.verifyPermissions(w9Device.getPhysicalIdAsHex(), verifyPermissionsCallback);
    }

}
