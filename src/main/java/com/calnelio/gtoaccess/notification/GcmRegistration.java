package com.calnelio.gtoaccess.notification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bridge.sdk.core.data.LocalDataStore;
import bridge.sdk.core.data.RegistrationListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;

/**
 * Sends the push token to the module through LocalDataStore and records the module's answer with
 * GtoApplication.saveGcmRegistrationStatus.
 */
public class GcmRegistration {

    private static Handler mainHandler;


    /**
     * private construct to prevent any instances of this class
     */
    private GcmRegistration() {
    }

    /**
     * Sends the push notification token to the module when a user is logged in
     */
    private static void registerToken(String token) {

        // Register the push notification token with the module
        Log.d("GcmRegistration", "FCM Registration");
        Log.d("GcmRegistration", "FCM Registration Token: " + token);
        Log.v("FcmRegistration", token);

        // Both saved credentials are needed. Without them the token is not sent, the stored status
        // is left unchanged, and start must run again once a user logs in.
        if (GtoApplication.getLoggedInEmail() == null || GtoApplication.getLoggedInPassword() == null) {
            // User is not logged in, the FCM token is not sent
            Log.d("GcmRegistration", "onPostExecute: No logged in user, do nothing with the FCM token");
        }
        else {
            // The user is logged in, send this new FCM token to the module
            AppChannelManager.getInstance().addListener(registrationListener);
            // The listener added just above must be in place before this call so that the status
            // reply is caught.
            LocalDataStore.getInstance().registerPushToken(token, "GCM");
            Log.d("GcmRegistration", "onPostExecute: logged in user, sending the FCM token " + token);
        }
    }

    /**
     * Registers the stored token, or queries Firebase for one when none is stored
     */
    public static void start() {
        final String token = GtoApplication.getSharedPreferences().getString("prefs_push_token", null);

        // This is recreated on every call. The listener's cleanup posts to it, so start must have
        // run before any status reply arrives.
        mainHandler = new Handler(Looper.getMainLooper());

        // A token stored by onNewToken is used as is. Firebase is queried only when none is
        // stored, and a queried token is not written to prefs here.
        if (token != null) {
            registerToken(token);
        } else {
            Log.d("GcmRegistration", "Querying FCM token");
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> taskResult) {
                    // A failed query is not retried, and the status keeps its current value.
                    if (!taskResult.isSuccessful()) {
                        return;
                    }

                    InstanceIdResult result = taskResult.getResult();
                    if (result != null) {
                        registerToken(result.getToken());
                    }
                }
            });
        }
    }

    /**
     * listener
     */
    private static RegistrationListener registrationListener = new RegistrationListener() {

        @Override
        public void notificationRegistrationTokenStatus(String token, String tokenIdentifier, String status) {
            Log.d("GcmRegistration", "notificationRegistrationTokenStatus " + status + " " + tokenIdentifier);
            // Any status other than "OK" (case ignored), including null, marks the registration as
            // not done.
            if (status != null && status.equalsIgnoreCase("OK")) {
                GtoApplication.saveGcmRegistrationStatus(true);

            } else {
                GtoApplication.saveGcmRegistrationStatus(false);
            }

            // Removal runs later on the main thread rather than inside this callback. Once a
            // status arrives, the listener is dropped.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppChannelManager.getInstance().removeListener(registrationListener);
                }
            });
        }

    };

}
