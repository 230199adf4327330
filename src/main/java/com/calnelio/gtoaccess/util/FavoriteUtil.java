/*
 * Tells whether a device is among a site's favourites by looking its id up in the string set
 * stored under the key prefix followed by the site id.
 */
package com.calnelio.gtoaccess.util;

import com.calnelio.gtoaccess.application.GtoApplication;

import java.util.Collections;
import java.util.Set;

/**
 * Favourite devices, kept in the app's preferences as a string set of device ids per site.
 */
public class FavoriteUtil {

    public static final String PREFS_FAVORITE_DEVICES = "prefs_favorite_devices_";

    private FavoriteUtil() {
    }

    public static boolean isFavoriteDevice(String siteId, String deviceId) {
        Set<String> favorites = GtoApplication.getSharedPreferences()
                .getStringSet(PREFS_FAVORITE_DEVICES + siteId, Collections.<String>emptySet());
        return favorites.contains(deviceId);
    }
}
