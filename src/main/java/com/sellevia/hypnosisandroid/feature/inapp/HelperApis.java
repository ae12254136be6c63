/*
 * Wraps one REST subscription-status request made with an access token and relays its outcome to a
 * CommonCallback.
 */
package com.sellevia.hypnosisandroid.feature.inapp;

import com.sellevia.hypnosisandroid.feature.interfaces.RestCallBack;
import com.sellevia.hypnosisandroid.feature.rest.RestServiceFactory;
import com.sellevia.hypnosisandroid.feature.utils.CommonCallback;

public class HelperApis {
    public void cancelSubscription(String accessToken, final CommonCallback callback) {
        RestServiceFactory factory = RestServiceFactory.getInstance();
        if (factory != null) {
            factory.getSubscriptionStatus(accessToken, new RestCallBack<Integer>() {
                @Override
                public void onSuccess(Integer t) {
                    // Only a 204 result reaches onSuccess; any other code, like a null factory,
                    // reports nothing to the callback.
                    if (t == 204) {
                        callback.onSuccess(t);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    e.printStackTrace();
                    // Only the message text is passed on, and Throwable.getMessage can return
                    // null.
                    callback.onFailure(e.getMessage());
                }
            }, true);
        }
    }
}
