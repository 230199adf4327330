// Stand-in for the bridge SDK (not served by any registry): a device that controls sub-devices,
// one for each tag of its profile.
package bridge.sdk.core.proxy;

import bridge.sdk.core.data.DeviceAttributes.PowerLevel;
import bridge.sdk.core.data.LocalDataStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Controller extends DeviceProxy {
    private final Map<String, SubDeviceProxy> subDevices = new LinkedHashMap<>();
    private final Map<String, String> technicalInfo;
    private SubDeviceProxy.PowerSettings powerSettings;

    public Controller(String deviceId, List<String> tags, Map<String, String> technicalInfo, PowerLevel powerLevel) {
        super(deviceId);
        this.technicalInfo = technicalInfo;
        for (String tag : tags) {
            SubDeviceProxy subDevice = tag.equals("Light") ? new LightProxy(this, tag)
                    : tag.equals("GDO") ? new VacationProxy(this, tag) : new SubDeviceProxy(this, tag);
            subDevices.put(tag, subDevice);
        }
        if (powerLevel != null) {
            setPowerLevel(powerLevel);
        }
    }

    public SubDeviceProxy getSubDevice(String tag) {
        return subDevices.get(tag);
    }

    /** Every sub-device reports its current values; the stand-in has no connection to prevent. */
    public void requestState(boolean preventConnection) {
        for (SubDeviceProxy subDevice : subDevices.values()) {
            LocalDataStore.getInstance().report(subDevice, subDevice.getStates());
        }
    }

    /** Build, network and identity details, by the names of the data file. */
    public Map<String, String> getTechnicalInfo() {
        return technicalInfo;
    }

    SubDeviceProxy.PowerSettings getPowerSettings() {
        return powerSettings;
    }

    public void setPowerLevel(PowerLevel powerLevel) {
        powerSettings = new SubDeviceProxy.PowerSettings();
        powerSettings.powerLevel = powerLevel;
    }
}
