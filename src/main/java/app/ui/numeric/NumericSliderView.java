/*
 * Settings-view contract for numeric inputs, adding value type, unit, range bounds and step size.
 */
package app.ui.numeric;

import app.setting.MeasureUnit;
import app.setting.SettingView;
import app.setting.ValueType;

public interface NumericSliderView extends SettingView {

    void setValueType(ValueType type);

    void setUnits(MeasureUnit units);

    void setMaxValue(Object value);

    void setStepSize(Object value);

    void setMinValue(Object value);
}
