// Stand-in for the bridge SDK (not served by any registry): a device of a site, its profile and
// the installer's details.
package bridge.sdk.core.config;

import android.text.TextUtils;

public class DeviceSettings extends SiteItem {
    private final String deviceProfile;
    private String phone;
    private String webPage;
    private String modelNumber;
    private final boolean maintenanceEnabled;

    public DeviceSettings(String deviceId, String name, String deviceProfile, String phone,
                          String webPage, String modelNumber, boolean maintenanceEnabled) {
        super(deviceId, name);
        this.deviceProfile = deviceProfile;
        this.phone = phone;
        this.webPage = webPage;
        this.modelNumber = modelNumber;
        this.maintenanceEnabled = maintenanceEnabled;
    }

    public String getDeviceId() {
        return getAddress();
    }

    public String getDeviceProfile() {
        return deviceProfile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebPage() {
        return webPage;
    }

    public void setWebPage(String webPage) {
        this.webPage = webPage;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /** An installer left a phone number or a web page. */
    public boolean hasInstallerInfo() {
        return !TextUtils.isEmpty(phone) || !TextUtils.isEmpty(webPage);
    }

    public boolean isMaintenanceEnabled() {
        return maintenanceEnabled;
    }
}
