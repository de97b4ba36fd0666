/*
 * Single-method listener that hands back one result of any type as an Object.
 */
package app.ui.callback;

public interface ObjectCallback {
    void onResult(Object value);
}
