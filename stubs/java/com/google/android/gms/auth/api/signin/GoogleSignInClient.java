/*
 * Stand-in for Google sign-in's GoogleSignInClient, with only the members this app calls.
 * getSignInIntent returns an Intent with the action GoogleSignIn.ACTION_SIGN_IN, which nothing
 * on the device answers unless a test does; signOut completes at once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
