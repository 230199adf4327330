/*
 * Checks the push path. A message delivered to CustomGcmListenerService is posted as a
 * notification unless the stored settings turn off that device's notifications. A new or rotated
 * token is stored and then registered for the signed-in user. Registration finishes as queued
 * work, so each test checks the pending flag right after the call and the registered flag only
 * after idle(). posted() returns every notification recorded by Robolectric's shadow manager, so
 * the counts add up over the course of a test.
 */
package com.calnelio.gtoaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.notification.CustomGcmListenerService;
import com.calnelio.gtoaccess.notification.CustomInstanceIDListenerService;
import com.calnelio.gtoaccess.notification.GcmRegistration;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Builds a fresh service for every message and puts the text under the "message" data key.
     */
    private static void receive(String message) {
        CustomGcmListenerService service = Robolectric.buildService(CustomGcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm").addData("message", message).build());
    }

    private static SharedPreferences prefs() {
        return GtoApplication.getSharedPreferences();
    }

    @Test
    public void aMessageIsPostedUnlessItsDevicesNotificationsAreOff() {
        signIn(OWNER_ID);
        receive("Front Door's Garage opened");
        assertEquals(1, posted().size());
        // The message text is posted unchanged as the notification's EXTRA_TEXT.
        assertEquals("Front Door's Garage opened",
                posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The door's notifications turned off in the stored settings, read back at start.
        DatabaseUtil.updateDeviceLocalData("site-home", "Home", Arrays.asList(
                new HomeDeviceLocalData(DOOR_ID, 0, true, false), new HomeDeviceLocalData(DOOR_ID, 1, true, true)));
        signIn(OWNER_ID);
        receive("Front Door's Garage closed");
        // The door's garage message is dropped, so the count stays at 1.
        assertEquals(1, posted().size());
        receive("Front Door's Light turned on");
        // Messages for the door's light and for the door with no sub-device named are still
        // posted. Only the garage messages are muted.
        assertEquals(2, posted().size());
        receive("Front Door opened");
        assertEquals(3, posted().size());
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredForTheSignedInUser() {
        signIn(OWNER_ID);
        CustomGcmListenerService service = Robolectric.buildService(CustomGcmListenerService.class).create().get();
        // onNewToken stores the token and marks registration pending at once. The registration
        // itself runs as queued work, which idle() lets finish.
        service.onNewToken("token-1");
        assertEquals("token-1", prefs().getString("prefs_push_token", null));
        assertFalse(prefs().getBoolean(GtoApplication.PREFS_GCM_REGISTERED, true));
        idle();
        assertTrue(prefs().getBoolean(GtoApplication.PREFS_GCM_REGISTERED, false));

        // An empty token never becomes registered: the flag is still false after queued work has
        // run.
        service.onNewToken("");
        idle();
        assertFalse(prefs().getBoolean(GtoApplication.PREFS_GCM_REGISTERED, true));
    }

    @Test
    public void withNoSignedInUserNoTokenIsSentAndRegistrationStaysPending() {
        // There is no signIn here, so there is no site and no user to register the token for.
        Robolectric.buildService(CustomGcmListenerService.class).create().get().onNewToken("token-2");
        idle();
        assertEquals(0, SiteManager.getInstance().getNumSites());
        assertFalse(prefs().getBoolean(GtoApplication.PREFS_GCM_REGISTERED, true));
    }

    @Test
    public void aRotatedInstanceIdMarksTheTokenPendingAndRegistersItAgain() {
        signIn(OWNER_ID);
        // Stores a token that is already registered, so that the refresh has something to undo.
        prefs().edit().putString("prefs_push_token", "token-3").putBoolean(GtoApplication.PREFS_GCM_REGISTERED, true).commit();
        // onTokenRefresh clears the registered flag at once and registers the stored token again
        // in queued work.
        Robolectric.buildService(CustomInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertFalse(prefs().getBoolean(GtoApplication.PREFS_GCM_REGISTERED, true));
        idle();
        assertTrue(prefs().getBoolean(GtoApplication.PREFS_GCM_REGISTERED, false));
    }

    @Test
    public void withNoStoredTokenFirebaseIsAskedAndOfflineTheStatusStays() throws Exception {
        signIn(OWNER_ID);
        GtoApplication.saveGcmRegistrationStatus(true);
        // With no token in the preferences, start() asks Firebase for one. The sleep gives work on
        // other threads time to run before idle() runs whatever was posted back to the main
        // looper.
        GcmRegistration.start();
        Thread.sleep(500);
        idle();
        // With no answer, the saved status keeps the value it was given, true.
        assertTrue(prefs().getBoolean(GtoApplication.PREFS_GCM_REGISTERED, false));
    }
}
