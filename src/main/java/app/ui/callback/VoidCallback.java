/*
 * Single-method listener with no arguments, used as a plain signal.
 */
package app.ui.callback;

public interface VoidCallback {
    void invoke();
}
