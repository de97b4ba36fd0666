package app.setting;

/** Holds a setting together with its listener, an attached object and a changed flag */
public class SettingState {

    public SettingEventListener listener;

    // reference to settings device data
    public Setting setting;

    /**
     * Extra object carried with the setting; this class never reads it.
     */
    public Object editValue;
    
    public boolean changed = false;
}
