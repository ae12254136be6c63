package com.sellevia.hypnosisandroid.feature.inapp.billing;

/**
 * An interface that provides access to the billing manager
 */
public interface BillingProvider {
    BillingManager getBillingManager();
}
