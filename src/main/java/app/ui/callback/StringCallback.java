/*
 * Single-method listener that receives one text message from its caller.
 */
package app.ui.callback;

public interface StringCallback {
    void onMessage(String message);
}
