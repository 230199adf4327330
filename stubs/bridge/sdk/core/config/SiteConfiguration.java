// Stand-in for the bridge SDK (not served by any registry): one site as the cloud keeps it.
package bridge.sdk.core.config;

import java.util.List;

public class SiteConfiguration {
    private final String siteId;
    private final String name;
    private final String ownerId;
    private final List<SiteItem> users;
    private final List<DeviceSettings> devices;

    public SiteConfiguration(String siteId, String name, String ownerId, List<SiteItem> users,
                             List<DeviceSettings> devices) {
        this.siteId = siteId;
        this.name = name;
        this.ownerId = ownerId;
        this.users = users;
        this.devices = devices;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public List<SiteItem> getUsers() {
        return users;
    }

    public List<DeviceSettings> getDevices() {
        return devices;
    }
}
