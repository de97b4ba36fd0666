/*
 * Named list of settings shown as one group, with the access level that gates opening it.
 */
package app.groups;

import app.setting.Setting;

import java.util.List;

public class DeviceGroup {
    public String name;
    public AccessLevel access;
    public List<Setting> devices;
}
