/*
 * Keeps the signed-in user's sites in memory. loadSites is called by the application and by the
 * launcher; it rebuilds the list and the cells of each site. Screens then reach a site by its
 * index, which holds only until the next load.
 */
package com.calnelio.gtoaccess.manager;

import bridge.sdk.core.config.DeviceSettings;
import bridge.sdk.core.config.SiteConfiguration;
import bridge.sdk.core.data.LocalDataStore;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.model.Site;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's sites: those the user owns or is a member of.
 */
public class SiteManager {

    private static SiteManager instance;

    private final List<Site> sites = new ArrayList<>();

    public static synchronized SiteManager getInstance() {
        if (instance == null) {
            instance = new SiteManager();
        }
        return instance;
    }

    /** Builds the sites afresh from the SDK's site store; with no signed-in user there are none. */
    public void loadSites() {
        sites.clear();
        String userId = GtoApplication.getLoggedInUserId();
        // The SDK store gets the user id before the early return below, so it is set even when no
        // one is signed in.
        LocalDataStore.getInstance().setUserId(userId);
        // A null stored email means no signed-in user, and the list stays empty.
        if (GtoApplication.getLoggedInEmail() == null) {
            return;
        }
        for (SiteConfiguration configuration : LocalDataStore.getSiteStore().getSiteConfigurations()) {
            Site site = new Site(configuration);
            // Both tests ignore case. For example, an owner id that differs from the user id only
            // in letter case still admits the site.
            if (userId.equalsIgnoreCase(configuration.getOwnerId()) || site.getUser(userId) != null) {
                site.buildCells();
                sites.add(site);
            }
        }
    }

    public int getNumSites() {
        return sites.size();
    }

    public Site getSite(int index) {
        // An index out of range gives null, and so does any index while the list is empty.
        return index >= 0 && index < sites.size() ? sites.get(index) : null;
    }

    /** The name of the device in the first site that holds it, or null. */
    public String getDeviceName(String deviceId) {
        for (Site site : sites) {
            DeviceSettings device = site.getHomeDevice(deviceId);
            if (device != null) {
                return device.getName();
            }
        }
        return null;
    }
}
