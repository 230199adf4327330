/*
 * A lazily made singleton that uses DeviceManager's cached settings to decide whether a device's
 * push message should show, and posts notifications on one channel. isDeviceNotificationOn looks
 * through the site's cells, so the site's cells and DeviceManager's cache must already be built
 * for the answer to follow the stored setting.
 */
package com.calnelio.gtoaccess.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

/**
 * Turns push messages into notifications, as each device's stored settings allow.
 */
public class MessageHandler {

    private static final String CHANNEL_ID = "device_events";

    private static MessageHandler instance;

    /**
     * Increases with each notification, so each one gets its own id and none replaces an earlier
     * one; it starts again at zero with each new process.
     */
    private int notificationId;

    public static synchronized MessageHandler getInstance() {
        if (instance == null) {
            instance = new MessageHandler();
        }
        return instance;
    }

    /**
     * The stored receive-notification setting of the device's light cell for kind "Light", or of
     * its other cell for any other kind. A device with no such cell or setting gets notifications.
     */
    public boolean isDeviceNotificationOn(Site site, String address, String kind) {
        boolean light = kind.equals("Light");
        for (CellData cell : site.getCellDataList()) {
            // The first cell of the device whose light status matches the kind decides. For
            // example, kind "GDO" skips the Light cell and uses the GDO cell's setting.
            if (cell.getDeviceId().equalsIgnoreCase(address) && (cell.mDeviceType == CellView.DeviceType.LIGHT) == light) {
                HomeDeviceLocalData data = DeviceManager.getInstance().getHomeDeviceLocal(site.getSiteId(), cell.getDeviceId(), cell.mTag);
                return data == null || data.isReceiveNotification();
            }
        }
        return true;
    }

    public void sendNotification(String message) {
        Context context = GtoApplication.getAppContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an id that already exists does not make a second channel, so
        // this can run on every call.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.gdo_white)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);
        // The id is incremented before use, so the first notification gets id 1.
        manager.notify(++notificationId, builder.build());
    }
}
