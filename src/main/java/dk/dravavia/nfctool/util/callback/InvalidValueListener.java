package dk.dravavia.nfctool.util.callback;

/**
 * An interface used to indicate that an invalid value was entered in a setting.
 *
 */
public interface InvalidValueListener {

    /**
     * Invoked when an invalid value was entered
     */
    void onInvalidValueEntered();
}
