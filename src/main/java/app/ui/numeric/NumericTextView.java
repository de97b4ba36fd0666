/*
 * Adds model-to-view callbacks for checked text input and an error hook.
 */
package app.ui.numeric;

import app.ui.callback.VoidCallback;

public interface NumericTextView extends NumericSliderView {

    void notifyValue(Object value);

    void showError();

    void setErrorListener(VoidCallback errorListener);
}
