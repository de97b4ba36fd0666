/*
 * Keeps the ordered pending list and pushes the whole list to the attached view after each add or
 * remove; with no view attached, changes are kept but not shown.
 */
package dk.dravavia.nfctool.pendingsetting;

import app.setting.Setting;
import dk.dravavia.nfctool.core.Presenter;

import java.util.ArrayList;
import java.util.List;

public class PendingSettingsPresenter implements Presenter<PendingSettingsView> {

    private PendingSettingsView view;
    /**
     * Duplicates are allowed, and getPendingSettings hands out this same list.
     */
    private final List<Setting> pendingSettings = new ArrayList<>();

    @Override
    public void onViewAttached(PendingSettingsView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        this.view = null;
    }

    public void addSetting(Setting setting){
        pendingSettings.add(setting);
        updatePendingSettings();
    }

    public void removeSetting(Setting setting){
        // Removes the first equal entry; the view is notified even if nothing matched.
        pendingSettings.remove(setting);
        updatePendingSettings();
    }

    public List<Setting> getPendingSettings(){
        return pendingSettings;
    }

    private void updatePendingSettings(){
        if(view!=null){
            view.displayPendingSettings(pendingSettings);
        }
    }
}
