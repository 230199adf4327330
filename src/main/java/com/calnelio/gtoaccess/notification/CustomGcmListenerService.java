/*
 * Receives Firebase push messages and token updates for the app. A new token is stored under
 * "prefs_push_token" in the app's shared preferences, and only then is onTokenRefresh called; it
 * marks the push registration as pending and starts GcmRegistration, which reads that same
 * preference. Each incoming data payload with a non-empty "message" entry is passed as text to the
 * String overload. That overload takes the text before the first apostrophe as a device name and
 * finds configured devices with that name across all sites. For Light or Garage messages it asks
 * MessageHandler whether that device's notifications are on before showing the notification.
 */
package com.calnelio.gtoaccess.notification;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import bridge.sdk.core.config.DeviceSettings;
import bridge.sdk.core.config.SiteItem;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;

import java.util.List;

public class CustomGcmListenerService extends FirebaseMessagingService {

    /**
     * Marks the push registration as pending and registers the token again.
     */
    public static void onTokenRefresh() {
        // The status is saved as false first, so it stays pending until the registration listener
        // reports a result.
        GtoApplication.saveGcmRegistrationStatus(false);
        GcmRegistration.start();
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null && !TextUtils.isEmpty(remoteMessage.getData().get("message"))) {
            // A payload with no "message" entry, or an empty one, is dropped silently, and no
            // notification is shown.
            onMessageReceived(remoteMessage.getData().get("message"));
        }
    }

    @Override
    public void onNewToken(String token){
        super.onNewToken(token);
        SharedPreferences prefs = GtoApplication.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("prefs_push_token", token);
        // commit writes synchronously, so the new token is already stored when onTokenRefresh
        // starts registration and reads "prefs_push_token" back.
        editor.commit();

        onTokenRefresh();
    }

    /**
     * Shows the notification unless the device named before the first apostrophe
     * has notifications turned off.
     *
     * @param message
     */
    public void onMessageReceived(final String message) {
        Log.i("CustomGcmListener", "OnMessageReceied " + message);

        boolean displayNotification = true;

        // For example, "Patio's Light turned on" splits into "Patio" and "s Light turned on", so
        // the device name is "Patio". Text with no apostrophe gives one part, which skips the
        // lookup, and the notification is always shown.
        String messageParts[] = message.split("'");
        if (messageParts.length >= 2) {
            String deviceName = messageParts[0];

            for (int ii =0; ii <  SiteManager.getInstance().getNumSites(); ii++){
                Site site = SiteManager.getInstance().getSite(ii);
                if (site == null || site.getSiteConfiguration() == null)
                    continue;

                List<DeviceSettings> devices = site.getSiteConfiguration().getDevices();
                if (devices == null || devices.isEmpty())
                    continue;

                for (int jj = 0; jj < devices.size(); jj++) {
                    SiteItem searchableDevice = devices.get(jj);
                    if (searchableDevice == null || searchableDevice.getName() == null)
                        continue;

                    // Every site and every device is scanned without stopping at the first match,
                    // so when several devices share the name, the last one checked sets
                    // displayNotification.
                    if (deviceName.equals(searchableDevice.getName())) {

                        // contains searches the whole message, device name included. "Light" is
                        // tested before "Garage", and a message with neither keeps the default of
                        // showing the notification.
                        if (message.contains("Light")) {
                            displayNotification = MessageHandler.getInstance().isDeviceNotificationOn(site, searchableDevice.getAddress(), "Light");
                        } else if (message.contains("Garage")) {
                            displayNotification = MessageHandler.getInstance().isDeviceNotificationOn(site, searchableDevice.getAddress(), "GDO");
                        }
                    }
                }
            }
        }

        // send notification
        if (displayNotification) {
            MessageHandler.getInstance().sendNotification(message);
        }
    }

}
