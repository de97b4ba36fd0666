package dk.dravavia.nfctool.core;

/**
 * Presenter for a view of type T, valid between attach and detach.
 */
public interface Presenter<T extends View> {

    /** Connect view to presenter */
    void onViewAttached(T view);

    /** Remove connection */
    void onViewDetached();
}
