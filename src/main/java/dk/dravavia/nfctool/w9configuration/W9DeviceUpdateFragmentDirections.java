/*
 * Builds the navigation action from the update screen back to scanning. It takes no arguments,
 * only the action's resource id.
 */
package dk.dravavia.nfctool.w9configuration;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import dk.dravavia.nfctool.R;

public class W9DeviceUpdateFragmentDirections {
  private W9DeviceUpdateFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionUpdateToScanning() {
    return new ActionOnlyNavDirections(R.id.action_update_to_scanning);
  }
}
