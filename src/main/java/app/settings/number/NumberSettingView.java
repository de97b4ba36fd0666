/*
 * Adds to SettingView the unit, range, step and error-listener setters a numeric setting needs;
 * NumberSettingFragment casts the Object arguments to float.
 */
package app.settings.number;

import app.setting.MeasureUnit;
import app.setting.SettingView;
import app.ui.callback.VoidCallback;

public interface NumberSettingView extends SettingView {
    void setUnit(MeasureUnit unit);

    void setMaxValue(Object maxValue);

    void setStepSize(Object stepSize);

    void setMinValue(Object minValue);

    void setErrorListener(VoidCallback errorListener);
}
