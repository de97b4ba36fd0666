/*
 * Operations a presenter uses to fill the device screen: one setter per shown value, plus
 * clearCurrentValues to empty it.
 */
package dk.dravavia.nfctool.device;

import dk.dravavia.nfctool.core.View;

public interface DeviceView extends View {

    void setSerialNumber(String serialNumber);

    void setNumberOfGroups(int numberOfGroups);

    void setNumberOfSettings(int numberOfSettings);

    void setDeviceId(int id);

    void setDeviceName(String name);

    void clearCurrentValues();
}
