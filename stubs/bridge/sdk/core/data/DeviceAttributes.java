// Stand-in for the bridge SDK (not served by any registry): a sub-device's attributes, their
// values and the commands that change them. Attributes travel as text, "Name=value" pairs
// separated by spaces; names ending in _B hold booleans, the others integers.
package bridge.sdk.core.data;

import java.util.Map;

public class DeviceAttributes {

    public enum DeviceAttribute {
        Unknown,
        Open_B,
        Open_P,
        Opening_P,
        CloseWarning_P,
        Closing_P,
        On_B,
        On_P,
        Fault_I,
        LastObs_I,
        UOpDis_B,
        ACDisc_B,
        BatLvl_I,
        BatCond_I,
        BatChrg_B,
        BeamBlk_B,
        Connected_B,
        VcnMode_B,
        Event_B;

        /** The value of attribute in the text, or null when the text does not hold it. */
        public static Object get(String attributes, DeviceAttribute attribute) {
            if (attributes == null) {
                return null;
            }
            String prefix = attribute.name() + "=";
            for (String pair : attributes.split(" ")) {
                if (pair.startsWith(prefix)) {
                    String value = pair.substring(prefix.length());
                    return attribute.name().endsWith("_B") ? (Object) Boolean.valueOf(value) : (Object) Integer.valueOf(value);
                }
            }
            return null;
        }

        public static String format(Map<DeviceAttribute, Object> values) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<DeviceAttribute, Object> entry : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(entry.getKey().name()).append('=').append(entry.getValue());
            }
            return sb.toString();
        }
    }

    /** Ordinal minus one is the position of LOW, MED and HIGH in a list of the three. */
    public enum PowerLevel {
        Unknown,
        LOW,
        MED,
        HIGH,
        On,
        Off,
        Open,
        Close,
        DimPercent
    }

    public static class DeviceState {
        private final DeviceAttribute attribute;
        private final Object value;

        public DeviceState(DeviceAttribute attribute, Object value) {
            this.attribute = attribute;
            this.value = value;
        }

        public DeviceAttribute getAttribute() {
            return attribute;
        }

        public Object getValue() {
            return value;
        }

        public boolean isActive() {
            return Boolean.TRUE.equals(value);
        }

        public int getLevel() {
            return value instanceof Integer ? (Integer) value : 0;
        }

        public int getPercent() {
            return getLevel();
        }
    }
}
