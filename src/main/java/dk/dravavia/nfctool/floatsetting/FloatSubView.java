/*
 * Adds the unit, range, step and invalid-input hook a float setting editor needs on top of
 * SettingSubView; FloatFragment casts the Object arguments to float.
 */
package dk.dravavia.nfctool.floatsetting;

import dk.dravavia.nfctool.setting.SettingSubView;
import dk.dravavia.nfctool.setting.Unit;
import dk.dravavia.nfctool.util.callback.InvalidValueListener;

public interface FloatSubView extends SettingSubView {
    void setUnits(Unit unit);

    void setMinValue(Object minValue);

    void setMaxValue(Object maxValue);

    void setStepSize(Object stepSize);

    void setInvalidValueListener(InvalidValueListener invalidValueListener);
}
