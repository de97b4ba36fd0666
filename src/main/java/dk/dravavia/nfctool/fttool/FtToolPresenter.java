/*
 * Keeps a reference to the attached FtToolView from attach until detach. updateView has an empty
 * body and changes nothing.
 */
package dk.dravavia.nfctool.fttool;

import dk.dravavia.nfctool.core.Presenter;

public class FtToolPresenter implements Presenter<FtToolView> {

  private static final String TAG = FtToolPresenter.class.getName();
  private FtToolView view;

  @Override
  public void onViewAttached(FtToolView view) {
    this.view = view;
  }

  @Override
  public void onViewDetached() {
    this.view = null;
  }

  public void updateView() {}
}
