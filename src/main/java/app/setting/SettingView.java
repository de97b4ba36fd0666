package app.setting;

import app.ui.callback.ObjectCallback;

/**
 * Operations a view showing one setting provides; bindWidget receives an ObjectCallback.
 */
public interface SettingView {
    void setChecked(boolean checked);
    void setText2(String s);
    void setDefault(Object type);
    void setValue(Object value);
    void bindWidget(ObjectCallback cb);
}
