package dk.dravavia.nfctool.idttest;

import android.graphics.drawable.Drawable;

import dk.dravavia.nfctool.core.View;
import dk.dravavia.nfctool.dialog.LogDialogData;

/**
 * Screen operations driven by IdttestPresenter: ID labels, scan colour, button text, lock icon,
 * vibration and sound, error messages, log dialog data, and requests to enable Bluetooth or ask
 * for permissions.
 */
public interface IdttestView extends View {
    void postError(int error);
    void setDialogData(LogDialogData data);
    void enableBluetooth();
    void requestPermissions();
    void setIdtID(String id);
    void setW9ID(String id);
    void setScanColor(ScanColor color);
    void setButtonScanText(int text);
    void setLockImage(Drawable drawable);
    void vibrate();
    void playSound();
}
