/*
 * Countdown driven by messages on a main-looper Handler. start sets an end time on the
 * elapsed-realtime clock and posts an immediate tick, and each handled tick either finishes or
 * calls onTick and schedules the next. pause saves the remaining time and the delay to the next
 * tick, resume rebuilds the end time from them, and cancel stops everything. All state is guarded
 * by the instance lock, which handleMessage also takes.
 */
package com.sellevia.hypnosisandroid.feature.utils.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A count down like android.os.CountDownTimer that can also be paused and resumed.
 */
public abstract class CountDownTimer {

    /**
     * All ticks share this one message id, so removeMessages(MSG) clears every pending tick.
     */
    private static final int MSG = 1;

    /**
     * Length and interval are fixed at construction, so calling start again reruns the full
     * countdown.
     */
    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private long mNextTickTime;
    /**
     * pause takes this snapshot, and resume is the only reader.
     */
    private long mPauseTimeRemaining;
    private long mPauseTickDelay;
    /**
     * mRunning gates every tick; clearing it makes pending or in-progress ticks stop.
     */
    private boolean mRunning = false;
    private boolean mPaused = false;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized final CountDownTimer start() {
        mPaused = false;
        // A zero or negative length finishes at once, on the caller's thread, without posting any
        // tick.
        if (mMillisInFuture <= 0) {
            mRunning = false;
            onFinish();
            return this;
        }
        mRunning = true;
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        // A delay of 0 makes the first onTick arrive almost at once with close to the full time.
        scheduleTick(0);
        return this;
    }

    public synchronized final void cancel() {
        mRunning = false;
        mPaused = false;
        mHandler.removeMessages(MSG);
    }

    /**
     * Stops the ticks and keeps the remaining time
     */
    public synchronized final void pause() {
        if (mRunning) {
            // For example, a 10,000 ms timer with a 1,000 ms interval paused 3,400 ms after start
            // saves 6,600 ms remaining and a tick delay of about 600.
            mPauseTimeRemaining = mStopTimeInFuture - SystemClock.elapsedRealtime();
            // The delay is clamped at 0 in case the pending tick is already overdue.
            mPauseTickDelay = Math.max(0, mNextTickTime - SystemClock.elapsedRealtime());
            mRunning = false;
            mPaused = true;
            mHandler.removeMessages(MSG);
        }
    }

    /**
     * Continues with the time remaining when paused, the next tick as far off as it was
     */
    public synchronized final void resume() {
        // Calling resume without a prior pause, or after cancel, does nothing because mPaused is
        // false.
        if (mPaused) {
            mPaused = false;
            mRunning = true;
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mPauseTimeRemaining;
            scheduleTick(mPauseTickDelay);
        }
    }

    private void scheduleTick(long delay) {
        // The tick time is recorded so pause can work out how far off the pending tick is.
        mNextTickTime = SystemClock.elapsedRealtime() + delay;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG), delay);
    }

    /**
     * Because the Handler is bound to the main looper, onTick and onFinish from ticks run on the
     * main thread whichever thread called start.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimer.this) {
                // A message still queued after cancel or pause is dropped here.
                if (!mRunning) {
                    return;
                }
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    mRunning = false;
                    onFinish();
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);
                    // onTick may call cancel or pause, and this check keeps a tick from being
                    // rescheduled after that.
                    if (!mRunning) {
                        return;
                    }
                    long lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;
                    long delay;
                    // Near the end the next message is timed for the finish instead of a full
                    // interval; 300 ms left with a 1,000 ms interval and a 20 ms onTick gives a
                    // delay of 280.
                    if (millisLeft < mCountdownInterval) {
                        delay = millisLeft - lastTickDuration;
                        if (delay < 0) delay = 0;
                    } else {
                        // If onTick ran longer than an interval, whole intervals are added until
                        // the delay is not negative, which skips missed ticks: an interval of
                        // 1,000 and an onTick of 2,300 ms gives -1,300, then -300, then 700.
                        delay = mCountdownInterval - lastTickDuration;
                        while (delay < 0) delay += mCountdownInterval;
                    }
                    scheduleTick(delay);
                }
            }
        }
    };
}
