/*
 * Marks the main screen's view type and adds nothing to View.
 */
package dk.dravavia.nfctool.application;

import dk.dravavia.nfctool.core.View;

public interface MainView extends View {

}
