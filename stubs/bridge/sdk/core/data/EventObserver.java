// Stand-in for the bridge SDK (not served by any registry): receives a device's event records.
package bridge.sdk.core.data;

import java.util.List;

public interface EventObserver {
    void onEventsReceived(String siteId, String deviceId, List<EventLog.EventRecord> eventRecords);
}
