/*
 * Numeric configuration setters added to SettingSubView, implemented by the slider fragment and,
 * through NumericTextSubView, the text fragment.
 */
package dk.dravavia.nfctool.numericsetting;

import dk.dravavia.nfctool.setting.SettingSubView;
import app.setting.ValueType;
import dk.dravavia.nfctool.setting.Unit;

public interface NumericSliderSubView extends SettingSubView
{
    void setMaxValue(Object maxValue);

    void setMinvalue(Object minimalValue);

    void setStepSize(Object stepSize);

    void setUnits(Unit units);

    void setType(ValueType type);
}
