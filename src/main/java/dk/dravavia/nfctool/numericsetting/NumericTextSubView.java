/*
 * Adds callbacks reporting accepted or rejected text input, and an invalid-value listener setter.
 */
package dk.dravavia.nfctool.numericsetting;

import dk.dravavia.nfctool.util.callback.InvalidValueListener;

public interface NumericTextSubView extends NumericSliderSubView
{

    void inputIsCorrect(Object validValue);

    void inputIsIncorrect();

    void setInvalidValueListener(InvalidValueListener listener);
}
