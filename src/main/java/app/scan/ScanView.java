/*
 * Screen operations of a scan display; PositionScanner uses those for text, position, color,
 * vibration, errors and Bluetooth readiness.
 */
package app.scan;

import android.graphics.drawable.Drawable;

import app.logging.ui.LogSettings;

public interface ScanView {
    void setButtonText(int resId);

    void setStatusText(String text);

    void showPositionText(String text);

    void showLogSettings(LogSettings settings);

    void setColor(ScanColor color);

    void enableBluetooth();

    void onBluetoothReady();

    void onNewPosition();

    void setIcon(Drawable icon);

    void vibrate();

    void showErrorMessage(int resId);
}
