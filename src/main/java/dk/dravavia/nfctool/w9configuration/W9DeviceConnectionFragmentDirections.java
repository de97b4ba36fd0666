/*
 * Builds the navigation action from the connection screen back to scanning. It carries no
 * arguments, only the action's resource id.
 */
package dk.dravavia.nfctool.w9configuration;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import dk.dravavia.nfctool.R;

public class W9DeviceConnectionFragmentDirections {
  private W9DeviceConnectionFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionConnectToScanning() {
    return new ActionOnlyNavDirections(R.id.action_connect_to_scanning);
  }
}
