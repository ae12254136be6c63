/*
 * Stand-in for the Kochava SDK's ReferralReceiver (install referrer broadcast), with only the
 * members this app calls. It keeps the last referrer it was given; getLastReferrer is for tests only.
 */
package com.kochava.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
    private static String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
    }

    /** For tests only. */
    public static String getLastReferrer() {
        return lastReferrer;
    }
}
