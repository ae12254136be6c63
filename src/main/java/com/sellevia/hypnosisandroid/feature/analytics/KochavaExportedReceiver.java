/*
 * Hands each broadcast this receiver gets to a Kochava ReferralReceiver, passing the same context
 * and intent unchanged.
 */
package com.sellevia.hypnosisandroid.feature.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kochava.base.ReferralReceiver;

public class KochavaExportedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new instance is built per broadcast, so this class keeps no state between deliveries.
        final ReferralReceiver kochavaReferralReceiver = new ReferralReceiver();
        kochavaReferralReceiver.onReceive(context, intent);
    }
}
