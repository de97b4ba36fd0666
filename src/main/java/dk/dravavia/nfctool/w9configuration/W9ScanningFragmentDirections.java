/*
 * Gives the scanning screen a navigation action without arguments that leads from scanning to the
 * connect destination.
 */
package dk.dravavia.nfctool.w9configuration;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import dk.dravavia.nfctool.R;

public class W9ScanningFragmentDirections {
  private W9ScanningFragmentDirections() {}

  public static NavDirections actionScanningToConnect() {
    return new ActionOnlyNavDirections(R.id.action_scanning_to_connect);
  }
}
