/*
 * Holds, per site id, the HomeDeviceLocalData list read from DatabaseUtil, and copies those
 * settings onto a site's cells. Site.buildCells calls loadHomeDevices after it has made the cells,
 * and MessageHandler later reads the same cache through getHomeDeviceLocal. A site that was never
 * loaded has an empty list, so its lookups return null.
 */
package com.calnelio.gtoaccess.manager;

import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cells' local settings, per site, as stored by DatabaseUtil.
 */
public class DeviceManager {

    private static DeviceManager instance;

    /**
     * Keyed by site id; loadHomeDevices replaces a site's list with a new read every time.
     */
    private final Map<String, List<HomeDeviceLocalData>> homeDevices = new HashMap<>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public static boolean isGdo(CellView.DeviceType type) {
        return type == CellView.DeviceType.GDO;
    }

    public static boolean isGate(CellView.DeviceType type) {
        return type == CellView.DeviceType.GATE || type == CellView.DeviceType.DUAL_SWING_GATE
                || type == CellView.DeviceType.SWING_GATE;
    }

    /** A cell with no stored settings is shown and gets its notifications. */
    public static void assignDefaultHomeDeviceLocalData(CellData cell) {
        cell.mShow = true;
        cell.mReceiveNotification = true;
    }

    /**
     * operableByUser comes from the caller, not from the stored data.
     */
    public static void assignHomeDeviceLocalData(CellData cell, HomeDeviceLocalData data, boolean operableByUser) {
        cell.mShow = data.isShow();
        cell.mReceiveNotification = data.isReceiveNotification();
        cell.setOperableByUser(operableByUser);
    }

    /**
     * Reads the site's stored settings, stores defaults for cells that have none, and assigns
     * them to the site's cells.
     */
    public void loadHomeDevices(Site site) {
        List<HomeDeviceLocalData> stored = DatabaseUtil.getDeviceLocalData(site.getSiteId());
        // The same list object is cached and then extended below, so the cache holds the new
        // defaults without a second read.
        homeDevices.put(site.getSiteId(), stored);
        boolean added = false;
        for (CellData cell : site.getCellDataList()) {
            // Matched by device id and tag, the tag being the cell's position among its device's
            // cells.
            HomeDeviceLocalData data = getHomeDeviceLocal(site.getSiteId(), cell.getDeviceId(), cell.mTag);
            if (data == null) {
                assignDefaultHomeDeviceLocalData(cell);
                // A cell with no entry gets the default settings, and a new entry with those
                // settings joins the list.
                data = new HomeDeviceLocalData(cell.getDeviceId(), cell.mTag, cell.mShow, cell.mReceiveNotification);
                stored.add(data);
                added = true;
            }
            assignHomeDeviceLocalData(cell, data, site.isDeviceOperableByUserInThisSite(cell.getDeviceId()));
        }
        // The database is written only when at least one default entry was added.
        if (added) {
            DatabaseUtil.updateDeviceLocalData(site.getSiteId(), site.getSiteName(), stored);
        }
    }

    public HomeDeviceLocalData getHomeDeviceLocal(String siteId, String deviceId, int tag) {
        for (HomeDeviceLocalData data : getHomeDevices(siteId)) {
            if (data.getDeviceId().equals(deviceId) && data.getTag() == tag) {
                return data;
            }
        }
        return null;
    }

    public List<HomeDeviceLocalData> getHomeDevices(String siteId) {
        List<HomeDeviceLocalData> list = homeDevices.get(siteId);
        // An unknown site gives a new empty list on each call, and nothing is cached for it.
        return list == null ? new ArrayList<HomeDeviceLocalData>() : list;
    }
}
