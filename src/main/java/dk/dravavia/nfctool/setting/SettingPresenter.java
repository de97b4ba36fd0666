/*
 * Presenter for editing one Setting: displaySetting picks the input widget from the setting's
 * flags, setEditValue holds an edited value and switches the view to save mode, and save or reset
 * commit or drop it and return to normal mode. setSetting must be called before any other method,
 * since each reads the setting directly.
 */
package dk.dravavia.nfctool.setting;

import app.setting.FieldType;
import app.setting.Setting;
import app.setting.ValueType;
import dk.dravavia.nfctool.core.Presenter;

public class SettingPresenter implements Presenter<SettingView> {

    private SettingView view;
    private Setting setting;
    private Object editValue;
    private boolean editedValues = false;

    @Override
    public void onViewAttached(SettingView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        this.view = null;
    }

    public void displaySetting(){
        if(view==null) return;
        view.setGroupNumber(setting.group);

        // The upper nibble of flags indexes FieldType by declaration order: flags 0x35 gives (0x35
        // & 0xf0) >>> 4 = 3, the fourth constant. Types without a case show no widget.
        switch (FieldType.values()[(byte) ((setting.flags & 0xf0) >>> 4)]){
            case SWITCH:
                view.displaySwitch();
                break;
            case SLIDER:
                view.displaySlider();
                break;
            case IP_FIELD:
                view.displayIp();
                break;
            case IP_FQDN_FIELD:
                view.displayIpFqdn();
                break;
            case TEXT_FIELD:
                view.displayTextInput();
                break;
            case FLOAT_INPUT:
                view.displayFloatInput();
                break;
            case NUMERIC_TEXT_INPUT:
                view.displayNumericTextInput();
                break;
        }
    }

    public void setEditValue(Object value) {
        this.editedValues = true;
        this.editValue = value;
        this.switchToSave();
    }

    public void save() {
        // Nothing happens, and the view stays in save mode, when no edit is held or the edit
        // equals value1; editedValues stays true after a save until reset.
        if(editValue==null||setting.value1.equals(editValue))return;
        setting.value1 = editValue;
        switchtoNormal();
    }

    public void reset(){
        this.editedValues = false;
        this.editValue = null;
        switchtoNormal();
    }

    public boolean hasEditedValues(){
        return editedValues;
    }

    private void switchtoNormal() {
        if(view!=null) view.switchToNormalMode();
    }

    private void switchToSave() {
        if(view!=null) view.switchToSaveMode();
    }

    public void setSetting(Setting setting){
        this.setting = setting;
    }

    public Setting getSetting() {
        return setting;
    }

    public Object getMax(){
        return setting.value3;
    }

    public Object getMin(){
        return setting.value2;
    }

    public Unit getUnit(){
        return Unit.valueOf(setting.unit.code);
    }

    public Object getStepSize(){
        return setting.value4;
    }

    public ValueType getType(){
        return setting.getType();
    }

    public String getHeader(){
        return setting.label;
    }

    public boolean isReadOnly(){
        // Needs bit 15 and every bit above it set: 0xFFFF8012 is read-only, 0x00008012 is not.
        return (setting.flags & 0xFFFF8000) == 0xFFFF8000;
    }

    public Object getValue(){
        return setting.value1;
    }

}
