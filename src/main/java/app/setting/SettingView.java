package app.setting;

import app.ui.callback.ObjectCallback;

/**
 * Operations a view showing one setting provides; setValueChangeListener receives an
 * ObjectCallback.
 */
public interface SettingView {
    void setReadOnly(boolean readOnly);
    void setName(String name);
    void setDefault(Object value);
    void setValue(Object value);
    void setValueChangeListener(ObjectCallback listener);
}
