/*
 * Builds the navigation action from the device view screen back to scanning. It uses the
 * connected-radio action id and passes no arguments.
 */
package dk.dravavia.nfctool.w9configuration;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import dk.dravavia.nfctool.R;

public class W9DeviceViewFragmentDirections {
  private W9DeviceViewFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionConnectedRadioToScanning() {
    return new ActionOnlyNavDirections(R.id.action_connected_radio_to_scanning);
  }
}
