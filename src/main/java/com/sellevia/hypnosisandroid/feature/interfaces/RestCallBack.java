/*
 * Generic callback: onFailure receives the error, onSuccess the typed result.
 */
package com.sellevia.hypnosisandroid.feature.interfaces;

public interface RestCallBack<T> {
    void onFailure(Throwable th);

    void onSuccess(T t);
}
