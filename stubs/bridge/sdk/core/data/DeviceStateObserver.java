// Stand-in for the bridge SDK (not served by any registry): receives the states that a
// sub-device reports.
package bridge.sdk.core.data;

import java.util.List;

public interface DeviceStateObserver {
    void onDeviceStateUpdate(String deviceId, String subDeviceTag, List<DeviceAttributes.DeviceState> states);
}
