// Stand-in for the bridge SDK (not served by any registry): one sub-device and its attribute
// values. The main attribute comes last, so that it is the last state of a report.
package bridge.sdk.core.proxy;

import bridge.sdk.core.data.DeviceAttributes.DeviceAttribute;
import bridge.sdk.core.data.DeviceAttributes.DeviceState;
import bridge.sdk.core.data.DeviceAttributes.PowerLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SubDeviceProxy {

    public static class PowerSettings {
        public PowerLevel powerLevel;
    }

    private final Controller controller;
    private final String tag;
    private final Map<DeviceAttribute, Object> values = new LinkedHashMap<>();
    private boolean offline;

    SubDeviceProxy(Controller controller, String tag) {
        this.controller = controller;
        this.tag = tag;
        // A new sub-device is closed and off, with no obstruction, battery and AC fine, connected.
        for (DeviceAttribute attribute : DeviceAttribute.values()) {
            String name = attribute.name();
            if (attribute != DeviceAttribute.Unknown && !name.endsWith("ing_P") && attribute != DeviceAttribute.CloseWarning_P) {
                values.put(attribute, name.endsWith("_B") ? (Object) (attribute == DeviceAttribute.Connected_B)
                        : (Object) (attribute == DeviceAttribute.LastObs_I ? -1 : 0));
            }
        }
        DeviceAttribute main = mainAttribute();
        values.put(main, values.remove(main));
    }

    DeviceAttribute mainAttribute() {
        return tag.equals("GDO") ? DeviceAttribute.Open_B : DeviceAttribute.Open_P;
    }

    public String getDeviceId() {
        return controller.getDeviceId();
    }

    public String getTag() {
        return tag;
    }

    public Map<DeviceAttribute, Object> getValues() {
        return values;
    }

    public List<DeviceState> getStates() {
        List<DeviceState> states = new ArrayList<>();
        for (Map.Entry<DeviceAttribute, Object> entry : values.entrySet()) {
            states.add(new DeviceState(entry.getKey(), entry.getValue()));
        }
        return states;
    }

    /** Applies a command to the values and returns the states that changed, in value order. */
    public List<DeviceState> apply(PowerLevel command, int level) {
        Map<DeviceAttribute, Object> before = new LinkedHashMap<>(values);
        switch (command) {
            case Open:
            case Close:
                values.put(DeviceAttribute.Open_B, command == PowerLevel.Open);
                values.put(DeviceAttribute.Open_P, command == PowerLevel.Open ? 100 : 0);
                break;
            case On:
            case Off:
            case DimPercent:
                int percent = command == PowerLevel.On ? 100 : command == PowerLevel.Off ? 0 : level;
                values.put(DeviceAttribute.On_B, percent > 0);
                values.put(DeviceAttribute.On_P, percent);
                break;
            default:
                break;
        }
        List<DeviceState> changed = new ArrayList<>();
        for (Map.Entry<DeviceAttribute, Object> entry : values.entrySet()) {
            if (!Objects.equals(before.get(entry.getKey()), entry.getValue())) {
                changed.add(new DeviceState(entry.getKey(), entry.getValue()));
            }
        }
        return changed;
    }

    /** The sub-device answered, so it is reachable. */
    public void reported() {
        offline = false;
    }

    public boolean isOffline() {
        return offline;
    }

    /** An operation got no answer in time: the sub-device counts as offline until it reports. */
    public void timeOutOperation() {
        offline = true;
    }

    public PowerSettings getPowerSettings() {
        return controller.getPowerSettings();
    }
}
