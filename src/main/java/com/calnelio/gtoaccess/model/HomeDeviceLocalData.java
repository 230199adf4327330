/*
 * A value object keyed by device id and cell tag; DeviceManager creates these entries and looks
 * them up by that pair, and only show can change after construction.
 */
package com.calnelio.gtoaccess.model;

/**
 * The settings the app keeps on this phone for one cell of a site: whether the site list shows
 * it and whether its push messages are shown.
 */
public class HomeDeviceLocalData {

    private final String deviceId;
    /**
     * The cell's index among its device's sub-device tags, 0 being the main cell.
     */
    private final int tag;
    private boolean show;
    private final boolean receiveNotification;

    public HomeDeviceLocalData(String deviceId, int tag, boolean show, boolean receiveNotification) {
        this.deviceId = deviceId;
        this.tag = tag;
        this.show = show;
        this.receiveNotification = receiveNotification;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getTag() {
        return tag;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isReceiveNotification() {
        return receiveNotification;
    }
}
