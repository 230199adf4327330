// Stand-in for the bridge SDK (not served by any registry). It plays the cloud and the bridge
// devices behind it, plainly: site configurations and device profiles are loaded at start from
// the data file bridge-cloud.json beside these sources; a stored command changes the sub-device's
// attribute values, records an event and is answered with the changed states; a push token is
// answered with a status.
package bridge.sdk.core.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import bridge.sdk.core.config.DeviceSettings;
import bridge.sdk.core.config.Initiator;
import bridge.sdk.core.config.SiteConfiguration;
import bridge.sdk.core.config.SiteItem;
import bridge.sdk.core.data.DeviceAttributes.DeviceAttribute;
import bridge.sdk.core.data.DeviceAttributes.PowerLevel;
import bridge.sdk.core.proxy.Controller;
import bridge.sdk.core.proxy.SubDeviceProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalDataStore {
    private static LocalDataStore instance;

    private final EventLog eventLog = new EventLog();
    private final SiteConfigStore siteStore = new SiteConfigStore();
    private final Map<String, List<String>> profiles = new HashMap<>();
    private final Map<String, Controller> controllers = new HashMap<>();
    private final List<DeviceStateObserver> stateObservers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RegistrationListener registrationListener;
    private String userId;

    /** Starts the SDK afresh from its data file. */
    public static synchronized void initialize() {
        instance = new LocalDataStore();
        try (InputStream in = LocalDataStore.class.getResourceAsStream("/bridge-cloud.json")) {
            instance.load(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("bridge-cloud.json", e);
        }
    }

    public static synchronized LocalDataStore getInstance() {
        return instance;
    }

    public static EventLog getEventLog() {
        return getInstance().eventLog;
    }

    public static SiteConfigStore getSiteStore() {
        return getInstance().siteStore;
    }

    private void load(JSONObject data) throws JSONException {
        JSONObject profileTags = data.getJSONObject("profiles");
        for (Iterator<String> it = profileTags.keys(); it.hasNext(); ) {
            String profile = it.next();
            JSONArray tags = profileTags.getJSONArray(profile);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < tags.length(); i++) {
                list.add(tags.getString(i));
            }
            profiles.put(profile, list);
        }
        JSONObject controls = data.getJSONObject("controls");
        for (Iterator<String> it = controls.keys(); it.hasNext(); ) {
            String id = it.next();
            Initiator.register(id, Initiator.Kind.valueOf(controls.getString(id)));
        }
        JSONArray sites = data.getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            JSONObject site = sites.getJSONObject(i);
            List<SiteItem> users = new ArrayList<>();
            JSONArray userArray = site.getJSONArray("users");
            for (int j = 0; j < userArray.length(); j++) {
                JSONObject user = userArray.getJSONObject(j);
                users.add(new SiteItem(user.getString("id"), user.getString("name")));
                Initiator.register(user.getString("id"), Initiator.Kind.User);
            }
            List<DeviceSettings> devices = new ArrayList<>();
            JSONArray deviceArray = site.getJSONArray("devices");
            for (int j = 0; j < deviceArray.length(); j++) {
                JSONObject device = deviceArray.getJSONObject(j);
                String deviceId = device.getString("deviceId");
                devices.add(new DeviceSettings(deviceId, device.getString("name"),
                        device.getString("profile"), device.optString("phone"),
                        device.optString("webPage"), device.optString("modelNumber"),
                        device.optBoolean("maintenance")));
                Map<String, String> technicalInfo = new HashMap<>();
                JSONObject tech = device.optJSONObject("tech");
                for (Iterator<String> it = tech == null ? null : tech.keys(); it != null && it.hasNext(); ) {
                    String key = it.next();
                    technicalInfo.put(key, tech.getString(key));
                }
                String powerLevel = device.optString("powerLevel", null);
                controllers.put(deviceId, new Controller(deviceId, getSubDeviceTags(device.getString("profile")),
                        technicalInfo, powerLevel == null ? null : PowerLevel.valueOf(powerLevel)));
            }
            siteStore.saveSiteConfiguration(new SiteConfiguration(site.getString("siteId"),
                    site.getString("name"), site.getString("ownerId"), users, devices));
        }
    }

    public Controller getController(String deviceId) {
        return controllers.get(deviceId);
    }

    /** The signed-in user, credited with the commands that follow. */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRegistrationListener(RegistrationListener listener) {
        registrationListener = listener;
    }

    public void addStateObserver(DeviceStateObserver observer) {
        if (!stateObservers.contains(observer)) {
            stateObservers.add(observer);
        }
    }

    public void removeStateObserver(DeviceStateObserver observer) {
        stateObservers.remove(observer);
    }

    public List<String> getSubDeviceTags(String profile) {
        List<String> tags = profiles.get(profile);
        return tags == null ? new ArrayList<String>() : tags;
    }

    /** The module answers "OK" for a token and an error status for an empty one. */
    public void registerPushToken(final String token, final String kind) {
        handler.post(new Runnable() {
            public void run() {
                if (registrationListener != null) {
                    registrationListener.notificationRegistrationTokenStatus(token, kind,
                            TextUtils.isEmpty(token) ? "ERROR_EMPTY_TOKEN" : "OK");
                }
            }
        });
    }

    /**
     * LOW, MED and HIGH set the device's power level. Open, Close, On, Off and DimPercent change
     * the sub-device's values and record an ACP 1.0 event; the device then reports the change.
     */
    public void storeCommand(String deviceId, String subDeviceTag, PowerLevel powerLevel, int level) {
        Controller controller = controllers.get(deviceId);
        if (controller == null) {
            return;
        }
        if (powerLevel == PowerLevel.LOW || powerLevel == PowerLevel.MED || powerLevel == PowerLevel.HIGH) {
            controller.setPowerLevel(powerLevel);
            return;
        }
        SubDeviceProxy subDevice = controller.getSubDevice(subDeviceTag);
        if (subDevice == null) {
            return;
        }
        List<DeviceAttributes.DeviceState> changed = subDevice.apply(powerLevel, level);
        String codes = powerLevel == PowerLevel.Open ? "E.OPEN" : powerLevel == PowerLevel.Close ? "E.CLOSE"
                : powerLevel == PowerLevel.Off ? "E.OFF" : "E.ON";
        eventLog.record(new EventLog.EventRecord(subDeviceTag, userId, deviceId, codes,
                DeviceAttribute.format(subDevice.getValues()), new Date(), "ACP", "1.0"));
        report(subDevice, changed);
    }

    /** The device answers later, on the main thread. */
    public void report(final SubDeviceProxy subDevice, final List<DeviceAttributes.DeviceState> states) {
        handler.post(new Runnable() {
            public void run() {
                subDevice.reported();
                for (DeviceStateObserver observer : stateObservers) {
                    observer.onDeviceStateUpdate(subDevice.getDeviceId(), subDevice.getTag(), states);
                }
            }
        });
    }
}
