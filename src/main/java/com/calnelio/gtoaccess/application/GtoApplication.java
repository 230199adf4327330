/*
 * Sets up the process and gives static access to the app's private preferences. onCreate keeps the
 * instance in a static field, starts Firebase and LocalDataStore, registers AppChannelManager as
 * the SDK's registration listener, and then has SiteManager load the sites. getAppContext and
 * every preference helper read that static field, so they work only after onCreate has run.
 */
package com.calnelio.gtoaccess.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import bridge.sdk.core.data.LocalDataStore;

import com.google.firebase.FirebaseApp;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.SiteManager;

/**
 * Starts Firebase and the bridge SDK, then loads the signed-in user's sites. The signed-in
 * account is read from the app's preferences; sign-in itself is not part of this app.
 */
public class GtoApplication extends Application {

    public static final boolean SHOW_INSTALLER_INFO = true;

    /**
     * Name of the private preferences file that holds all the keys below.
     */
    public static final String PREFS_NAME = "gto_access";
    public static final String PREFS_LOGGED_IN_EMAIL = "prefs_logged_in_email";
    public static final String PREFS_LOGGED_IN_PASSWORD = "prefs_logged_in_password";
    public static final String PREFS_LOGGED_IN_USER_ID = "prefs_logged_in_user_id";
    public static final String PREFS_GCM_REGISTERED = "prefs_gcm_registered";

    private static GtoApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because loadSites below reads the preferences through the static getters, and
        // they go through this field.
        instance = this;
        FirebaseApp.initializeApp(this);
        LocalDataStore.initialize();
        // The listener is set after initialize, so the store's push-token status answers reach
        // AppChannelManager, which relays them to its own listeners.
        LocalDataStore.getInstance().setRegistrationListener(AppChannelManager.getInstance());
        SiteManager.getInstance().loadSites();
    }

    public static Context getAppContext() {
        return instance;
    }

    public static SharedPreferences getSharedPreferences() {
        return instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getLoggedInEmail() {
        // Returns null when no email is stored; SiteManager reads that as no signed-in user.
        return getSharedPreferences().getString(PREFS_LOGGED_IN_EMAIL, null);
    }

    public static String getLoggedInPassword() {
        return getSharedPreferences().getString(PREFS_LOGGED_IN_PASSWORD, null);
    }

    /** "" when no user is signed in. */
    public static String getLoggedInUserId() {
        return getSharedPreferences().getString(PREFS_LOGGED_IN_USER_ID, "");
    }

    /** true once the module has accepted the push token; false while registration is pending. */
    public static void saveGcmRegistrationStatus(boolean registered) {
        // apply writes in the background, so the call returns before the value reaches disk.
        getSharedPreferences().edit().putBoolean(PREFS_GCM_REGISTERED, registered).apply();
    }
}
