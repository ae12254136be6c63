/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test an ApiServer is
 * started if none is held yet, and AppManager's singleton is cleared so cached login and settings
 * don't carry over between tests; cacheLogin must therefore run inside the test, after that reset.
 * launch follows the real start-up path through SplashActivity. waitFor lets the app's network
 * threads answer while the main looper stays paused.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.ApiServer;

/** Runs the app against the API stand-in, started on the port that the app's api_base_url setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so only the first test starts it and later tests reuse the same server.
     */
    protected static ApiServer server;

    @Before
    public void startServerAndResetApp() throws Exception {
        if (server == null) {
            server = new ApiServer();
            // The port comes from the configured base URL so that the app's requests reach this
            // server; Uri.getPort() gives -1 if the URL names no port.
            server.start(Uri.parse(app().getString(R.string.api_base_url)).getPort());
        }
        // Clearing the private static ourInstance field makes the next getInstance() build a fresh
        // AppManager; if that field is renamed, every test fails with NoSuchFieldException.
        Field instance = AppManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Idles the main looper until the condition holds, while network threads answer. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each pass runs main-thread work posted by network callbacks, then sleeps 20 ms so
            // background threads can make progress, for up to 10 seconds in all.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted after the final check; the assertion fails the test if
        // the deadline passed first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Starts the launcher and follows it to the screen it opens. */
    protected static <T extends Activity> T launch(Class<T> expected) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the splash starts its next activity, which can depend on network replies;
        // getNextStartedActivity then takes that intent.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue("opened " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
        // The expected activity is built from the splash's own intent so it receives the same
        // extras, then the looper is idled to finish its start-up work.
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    protected static void cacheLogin(long userId) {
        // Only user_id, name, email and gender are set; CommonUtil.getUserId then returns the id
        // as text, for example "7" for 7.
        String json = "{\"data\":{\"user_id\":" + userId + ",\"name\":\"Test User\",\"email\":\"test@example.com\",\"gender\":\"M\"}}";
        AppManager.getInstance().setLoginResponseCache(new Gson().fromJson(json, LoginResponse.class));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view in the tree under view that matches, or null. */
    protected static View findView(View view, Predicate<View> matches) {
        // Depth-first, checking each view before its children, so a matching ancestor is returned
        // ahead of its descendants.
        if (matches.test(view)) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static View findText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches.
        return findView(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    protected static AppClass app() {
        // The cast holds only while the test application is AppClass.
        return (AppClass) RuntimeEnvironment.getApplication();
    }
}
