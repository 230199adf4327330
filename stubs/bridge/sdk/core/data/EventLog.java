// Stand-in for the bridge SDK (not served by any registry): the cloud's event log. It keeps the
// events that the devices recorded and answers requests for them to its observers.
package bridge.sdk.core.data;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventLog {

    public static class EventRecord {
        public String source;
        public String userId;
        public String deviceId;
        public String codes;
        public String attributes;
        public Date timestamp;
        public String protocol;
        public String protocolVersion;

        public EventRecord(String source, String userId, String deviceId, String codes,
                           String attributes, Date timestamp, String protocol, String protocolVersion) {
            this.source = source;
            this.userId = userId;
            this.deviceId = deviceId;
            this.codes = codes;
            this.attributes = attributes;
            this.timestamp = timestamp;
            this.protocol = protocol;
            this.protocolVersion = protocolVersion;
        }
    }

    private final List<EventRecord> records = new ArrayList<>();
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    synchronized void record(EventRecord record) {
        records.add(record);
    }

    public void addListener(EventObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeListener(EventObserver observer) {
        observers.remove(observer);
    }

    /** Answers the device's events, newest first, at most max of them. */
    public void requestEvents(final String siteId, final String deviceId, int max) {
        final List<EventRecord> found = new ArrayList<>();
        synchronized (this) {
            for (int i = records.size() - 1; i >= 0 && found.size() < max; i--) {
                if (records.get(i).deviceId.equals(deviceId)) {
                    found.add(records.get(i));
                }
            }
        }
        handler.post(new Runnable() {
            public void run() {
                for (EventObserver observer : observers) {
                    observer.onEventsReceived(siteId, deviceId, found);
                }
            }
        });
    }
}
