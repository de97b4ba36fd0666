package app.setting;

/** Listener for setting state events */
public interface SettingEventListener {

    void onReset();

    void onFocus();

    void onAttach();

    void onDetach();

    void onSliderType();

    void onValueType();

    void onEnable();

    void onDisable();

    void onRefresh();

    /**
     * The only callback here that carries an argument, the selected index.
     */
    public void onIndexSelected(int idx);
}
