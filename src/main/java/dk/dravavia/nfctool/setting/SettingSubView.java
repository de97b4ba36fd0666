/*
 * Contract for one value widget of a setting: it takes and resets a value, toggles read-only,
 * shows a name and reports changes.
 */
package dk.dravavia.nfctool.setting;

import dk.dravavia.nfctool.core.View;
import dk.dravavia.nfctool.util.callback.ValueChangeListener;

public interface SettingSubView extends View {

    void setValue(Object value);
    void reset(Object value);
    void isReadOnly(boolean isReadOnly);
    void setName(String name);
    void setValueChangeListener(ValueChangeListener listener);
}
