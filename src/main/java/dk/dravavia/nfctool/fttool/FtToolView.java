/*
 * View type for FtToolPresenter that adds no methods to View.
 */
package dk.dravavia.nfctool.fttool;

import dk.dravavia.nfctool.core.View;

public interface FtToolView extends View {

}
