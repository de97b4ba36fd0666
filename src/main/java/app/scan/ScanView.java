package app.scan;

import android.graphics.drawable.Drawable;

import app.logging.ui.LogSettings;

/**
 * setColor is also called from PositionScanner's scheduler thread, not only the main thread.
 */
public interface ScanView {
    void setButtonText(int resId);

    void setStatusText(String text);

    void showPositionText(String text);

    void showPosition(LogSettings log);

    void setColor(ScanColor color);

    void reset();

    void onBluetoothReady();

    void onNewPosition();

    void setIcon(Drawable icon);

    void refreshPosition();

    void showErrorMessage(int resId);
}
