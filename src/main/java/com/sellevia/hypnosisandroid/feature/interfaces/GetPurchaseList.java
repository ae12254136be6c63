/*
 * Callback that delivers a list of billing library Purchase objects.
 */
package com.sellevia.hypnosisandroid.feature.interfaces;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface GetPurchaseList {
    void onContinue(List<Purchase> list);
}
