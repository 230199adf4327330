// Stand-in for the bridge SDK (not served by any registry): who started an event. The cloud
// registers the users of its sites and the bridges' physical and remote controls.
package bridge.sdk.core.config;

import java.util.HashMap;
import java.util.Map;

public class Initiator {
    public enum Kind {
        User,
        PhysicalControl,
        RemoteControl
    }

    private static final Map<String, Initiator> registered = new HashMap<>();

    private final Kind kind;

    private Initiator(Kind kind) {
        this.kind = kind;
    }

    public static synchronized void register(String id, Kind kind) {
        registered.put(id, new Initiator(kind));
    }

    /**
     * The registered initiator with this id, or null. The kind asked for is the caller's guess;
     * the answer carries the kind it was registered with.
     */
    public static synchronized Initiator find(String id, Kind kind) {
        return registered.get(id);
    }

    public Kind getKind() {
        return kind;
    }
}
