/*
 * Callback for reporting either a result or a failure, each passed as an untyped Object.
 */
package com.sellevia.hypnosisandroid.feature.utils;

public interface CommonCallback {
    void onSuccess(Object object);

    void onFailure(Object object);
}
