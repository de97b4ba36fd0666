/*
 * Builds the navigation action from the connected-radio screen back to scanning. The action
 * carries no arguments, so only its resource id is set.
 */
package dk.dravavia.nfctool.w9configuration;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import dk.dravavia.nfctool.R;

public class W9DeviceConnectedRadioFragmentDirections {
  private W9DeviceConnectedRadioFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionConnectedRadioToScanning() {
    return new ActionOnlyNavDirections(R.id.action_connected_radio_to_scanning);
  }
}
