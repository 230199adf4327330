/*
 * Forwards a named analytics event with its parameter bundle to the Firebase Analytics instance
 * for the given context.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's analytics events to Firebase Analytics.
 */
public class FirebaseHelper {

    private FirebaseHelper() {
    }

    public static void logEvent(Context context, String name, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }
}
