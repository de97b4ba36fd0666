package dk.dravavia.nfctool.util.callback;

/**
 * An interface used to indicate that a password has been entered.
 *
 */
public interface OnPasswordEntered {

    /**
     * Invoked when a password has been entered.
     *
     * @param password The entered password
     */
    void entered(String password);
}
