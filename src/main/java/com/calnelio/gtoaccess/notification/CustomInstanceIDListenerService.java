package com.calnelio.gtoaccess.notification;

import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.calnelio.gtoaccess.application.GtoApplication;

/**
 * Google Play services calls onTokenRefresh when the instance ID token is rotated; the new token
 * is then registered from here.
 */
public class CustomInstanceIDListenerService extends InstanceIDListenerService {

    private static final String logTag = CustomInstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        Log.d(logTag, "onTokenRefresh");
        // The token changed: mark it as not yet sent and register it again
        GtoApplication.saveGcmRegistrationStatus(false);
        GcmRegistration.start();
    }
}
