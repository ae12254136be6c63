/*
 * Checks pause and resume of the app's CountDownTimer on Robolectric's paused main looper, where
 * idleFor moves simulated time forward. Each test timer runs 3000 ms with 1000 ms ticks and
 * records every tick's remaining time, and its finish, in calls.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sellevia.hypnosisandroid.feature.utils.timer.CountDownTimer;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CountDownTimerTest extends AppTestBase {

    private final List<String> calls = new ArrayList<>();

    private CountDownTimer startTimer() {
        return new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                calls.add(String.valueOf(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        }.start();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pauseKeepsTheRemainingTimeAndOnlyAPausedTimerResumes() {
        CountDownTimer timer = startTimer();
        advance(1500);
        // Paused at 1500 ms, after ticks 3000 and 2000. The next 10 seconds add nothing. By 1500
        // ms after resume, the 1500 ms kept at pause have run out, giving tick 1000 and then
        // finish.
        timer.pause();
        advance(10000);
        timer.resume();
        advance(499);
        assertEquals(List.of("3000", "2000"), calls);
        advance(1001);
        assertEquals(List.of("3000", "2000", "1000", "finish"), calls);

        calls.clear();
        CountDownTimer cancelled = startTimer();
        // A cancelled timer stays silent through pause and resume, and resuming the already
        // finished timer, which was never paused again, restarts nothing.
        cancelled.cancel();
        cancelled.pause();
        cancelled.resume();
        timer.resume();
        advance(5000);
        assertEquals(List.of(), calls);
    }
}
