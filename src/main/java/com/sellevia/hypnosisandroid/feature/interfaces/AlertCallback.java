/*
 * Single-method callback that hands an untyped result back to its caller.
 */
package com.sellevia.hypnosisandroid.feature.interfaces;

public interface AlertCallback {
    void onContinue(Object obj);
}
