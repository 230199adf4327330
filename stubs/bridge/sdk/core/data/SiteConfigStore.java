// Stand-in for the bridge SDK (not served by any registry): the cloud's store of site
// configurations.
package bridge.sdk.core.data;

import bridge.sdk.core.config.SiteConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SiteConfigStore {
    private final Map<String, SiteConfiguration> configurations = new LinkedHashMap<>();

    public synchronized void saveSiteConfiguration(SiteConfiguration configuration) {
        configurations.put(configuration.getSiteId(), configuration);
    }

    public synchronized List<SiteConfiguration> getSiteConfigurations() {
        return new ArrayList<>(configurations.values());
    }
}
