/*
 * Wraps one SDK SiteConfiguration and builds from it the CellData list that the screens show.
 * buildCells must run before the cells are used. It also has DeviceManager attach the stored local
 * settings and updates the text of linked cells, and it runs again whenever the configuration's
 * device list changes. Lookups by device id and by user id ignore case.
 */
package com.calnelio.gtoaccess.model;

import bridge.sdk.core.config.DeviceSettings;
import bridge.sdk.core.config.SiteConfiguration;
import bridge.sdk.core.config.SiteItem;
import bridge.sdk.core.data.DeviceAttributes;
import bridge.sdk.core.data.LocalDataStore;
import bridge.sdk.core.proxy.SubDeviceProxy;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A site of the signed-in user and its cells: one CellData per sub-device tag of each device, in
 * device order, the first tag being the device's main cell. mIndex is the cell's position in the
 * list, and every cell of a device but its last is linked to the next one.
 */
public class Site {

    private final SiteConfiguration siteConfiguration;
    private final List<CellData> cells = new ArrayList<>();

    public Site(SiteConfiguration siteConfiguration) {
        this.siteConfiguration = siteConfiguration;
    }

    /** Makes the cells from the configuration, with the devices' current values and the stored local settings. */
    public void buildCells() {
        // Rebuilding replaces every CellData object, so references to the old cells are no longer
        // part of the list.
        cells.clear();
        for (DeviceSettings device : siteConfiguration.getDevices()) {
            // The tags come from the device's profile, and their order decides mTag and which cell
            // is the main one.
            List<String> tags = LocalDataStore.getInstance().getSubDeviceTags(device.getDeviceProfile());
            for (int i = 0; i < tags.size(); i++) {
                CellData cell = new CellData(device.getDeviceId(), device.getDeviceProfile(), tags.get(i));
                // Example: if the first device has tags GDO and Light, its cells get mIndex 0 and
                // 1, and the next device's first cell gets mIndex 2 and mTag 0.
                cell.mIndex = cells.size();
                cell.mTag = i;
                cell.mText = device.getName();
                cell.mDeviceType = deviceTypeFor(tags.get(i));
                // Example: with tags GDO and Light, the GDO cell links to "Light", and the Light
                // cell, being last, links to null.
                cell.mLinked = i < tags.size() - 1 ? tags.get(i + 1) : null;
                // The values are reset before the main state is set up, so a cell with no proxy
                // starts from defaults.
                cell.resetDeviceStateValues();
                cell.initMainState();
                SubDeviceProxy proxy = cell.getSubDeviceProxy();
                if (proxy != null) {
                    for (DeviceAttributes.DeviceState state : proxy.getStates()) {
                        cell.getDeviceStateValues().put(state.getAttribute(), state.getValue());
                        // Each of the proxy's states is stored by attribute and offered to
                        // setMainState, in the proxy's order.
                        cell.setMainState(state);
                    }
                }
                cell.updateCell();
                cells.add(cell);
            }
        }
        // Runs after all cells exist, because DeviceManager walks the whole list and stores
        // defaults for any cell that has no settings.
        DeviceManager.getInstance().loadHomeDevices(this);
        for (CellData cell : cells) {
            // Only the non-main cells update their connected view text, and only after the local
            // settings have been applied.
            if (cell.mTag > 0) {
                SiteViewGroup.updateConnectedCellViewText(this, cell);
            }
        }
    }

    private static CellView.DeviceType deviceTypeFor(String tag) {
        switch (tag) {
            case "GDO":
                return CellView.DeviceType.GDO;
            case "Light":
                return CellView.DeviceType.LIGHT;
            case "DSwing":
                return CellView.DeviceType.DUAL_SWING_GATE;
            case "Gate":
                return CellView.DeviceType.GATE;
            default:
                // Matching is exact and case-sensitive; any other tag maps to UNKNOWN.
                return CellView.DeviceType.UNKNOWN;
        }
    }

    public String getSiteId() {
        return siteConfiguration.getSiteId();
    }

    public String getSiteName() {
        return siteConfiguration.getName();
    }

    public SiteConfiguration getSiteConfiguration() {
        return siteConfiguration;
    }

    public SiteItem getUser(String userId) {
        for (SiteItem user : siteConfiguration.getUsers()) {
            if (user.getAddress().equalsIgnoreCase(userId)) {
                return user;
            }
        }
        return null;
    }

    public DeviceSettings getHomeDevice(String deviceId) {
        for (DeviceSettings device : siteConfiguration.getDevices()) {
            if (device.getDeviceId().equalsIgnoreCase(deviceId)) {
                return device;
            }
        }
        return null;
    }

    public List<CellData> getCellDataList() {
        return cells;
    }

    /** The device's main cell, or null. */
    public CellData getCellData(String deviceId) {
        // The first matching cell is the device's mTag 0 cell, because buildCells adds each
        // device's cells in tag order.
        for (CellData cell : cells) {
            if (cell.getDeviceId().equalsIgnoreCase(deviceId)) {
                return cell;
            }
        }
        return null;
    }

    public CellData getCellData(int index) {
        return index >= 0 && index < cells.size() ? cells.get(index) : null;
    }

    /** The site's owner and its users operate every device of the site. */
    public boolean isDeviceOperableByUserInThisSite(String deviceId) {
        String userId = GtoApplication.getLoggedInUserId();
        // Both conditions are needed: the device must belong to this site, and the signed-in user
        // must be its owner or one of its listed users, compared without regard to case.
        return getHomeDevice(deviceId) != null
                && (userId.equalsIgnoreCase(siteConfiguration.getOwnerId()) || getUser(userId) != null);
    }
}
