package com.calnelio.gtoaccess;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** Signs the stubs/ site's owner in and starts the app again, as after a sign-in. */
public abstract class AppTestSupport {

    public static final String OWNER_ID = "u-100";

    public static void signIn(String userId) {
        GtoApplication.getSharedPreferences().edit()
                .putString(GtoApplication.PREFS_LOGGED_IN_EMAIL, "alex@example.com")
                .putString(GtoApplication.PREFS_LOGGED_IN_PASSWORD, "secret")
                .putString(GtoApplication.PREFS_LOGGED_IN_USER_ID, userId)
                .commit();
        RuntimeEnvironment.getApplication().onCreate();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }
}
