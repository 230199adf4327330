// Stand-in for the bridge SDK (not served by any registry): a named item of a site, a user or a
// device, known by its address.
package bridge.sdk.core.config;

public class SiteItem {
    private final String address;
    private String name;

    public SiteItem(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
