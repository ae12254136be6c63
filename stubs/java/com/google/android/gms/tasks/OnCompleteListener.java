/*
 * Stand-in for Google Play services' OnCompleteListener, with only the members this app calls.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
