/*
 * Gives Robolectric tests a signed-in app. signIn stores a login and reruns Application.onCreate,
 * and startApp builds MainActivity. The idle helpers run main-looper work so fragments and posted
 * callbacks settle before assertions. touch and tap send synthetic events at fixed coordinates,
 * and Firebase instances are cleared after each test.
 */
package com.calnelio.gtoaccess;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.calnelio.gtoaccess.activity.MainActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app as its owner would see it, with the stubs/ site. */
public abstract class AppTestSupport {

    public static final String OWNER_ID = "u-100";
    public static final String DOOR_ID = "dev-front-door";
    public static final String GATE_ID = "dev-driveway-gate";

    /** Signs the user in and starts the app again, as after a sign-in. */
    public static void signIn(String userId) {
        // commit, not apply, so the login values are written before onCreate runs right after.
        GtoApplication.getSharedPreferences().edit()
                .putString(GtoApplication.PREFS_LOGGED_IN_EMAIL, "alex@example.com")
                .putString(GtoApplication.PREFS_LOGGED_IN_PASSWORD, "secret")
                .putString(GtoApplication.PREFS_LOGGED_IN_USER_ID, userId)
                .commit();
        RuntimeEnvironment.getApplication().onCreate();
    }

    public static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup before the caller looks at the
        // screen.
        idle();
        return activity;
    }

    public static Fragment shownFragment(MainActivity activity) {
        // Pending fragment transactions run first, so the fragment returned is the one now in the
        // content frame.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch down and up, then long enough for a single tap to be confirmed. */
    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_UP, 10);
        // 1000 ms of simulated time passes the double-tap wait, so a GestureDetector confirms the
        // single tap; this stays far below BubbleView's 30-second timeout.
        idleFor(1000);
    }

    public static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment; y is fixed at 10 and only x varies, and
        // the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @After
    public void clearFirebase() {
        // Leaves no FirebaseApp behind for the next test's fresh application.
        FirebaseApp.clearInstancesForTest();
    }
}
