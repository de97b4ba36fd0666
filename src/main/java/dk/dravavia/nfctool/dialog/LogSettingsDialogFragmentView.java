/*
 * Setters the parent uses to prefill the log dialog's filename, email and checkbox.
 */
package dk.dravavia.nfctool.dialog;

import dk.dravavia.nfctool.core.View;

public interface LogSettingsDialogFragmentView extends View {

    void setFilename(String filename);
    void setEmail(String email);
    void setLogEnable(boolean enable);

}
