/*
 * Polls SplashActivity, idling the main looper every 20 ms for up to 15 seconds, until it starts
 * another activity or finishes. If an activity was started, it builds that activity from the
 * captured intent and prints its short class name; otherwise it prints that no screen was reached.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command: launches the app's launcher against the running API stand-in and prints the screen reached. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Sleeping between idles lets work outside the main looper progress in real time, and the
        // deadline caps the wait at 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while (shadowOf(splash).peekNextStartedActivity() == null && !splash.isFinishing()
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("Screen reached: none (the settings could not be fetched)");
            return;
        }
        // The class is loaded by name and built with the captured intent, so its extras reach
        // onCreate; asSubclass throws if the name is not an Activity.
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen reached: " + next.getComponent().getShortClassName());
    }
}
