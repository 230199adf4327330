// Stand-in for the bridge SDK (not served by any registry): a device of the bridge.
package bridge.sdk.core.proxy;

import bridge.sdk.core.data.LocalDataStore;

public abstract class DeviceProxy {
    private final String deviceId;

    protected DeviceProxy(String deviceId) {
        this.deviceId = deviceId;
    }

    /** The device with this id, or null when the cloud knows none. */
    public static DeviceProxy forId(String deviceId) {
        return LocalDataStore.getInstance().getController(deviceId);
    }

    public String getDeviceId() {
        return deviceId;
    }
}
