/*
 * Stand-in for Google sign-in's GoogleSignIn, with only the members this app calls.
 *
 * getSignedInAccountFromIntent(data) reads the account from the extras of the intent returned
 * to onActivityResult:
 *   "id", "idToken", "email", "displayName" (Strings), "photoUrl" (String, parsed as a Uri).
 * When the intent is null or holds neither "id" nor "email", the Task fails with an
 * ApiException holding status code 12501 (sign-in cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || (!data.hasExtra("id") && !data.hasExtra("email"))) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        String photoUrl = data.getStringExtra("photoUrl");
        return Tasks.forResult(new GoogleSignInAccount(
                data.getStringExtra("id"),
                data.getStringExtra("idToken"),
                data.getStringExtra("email"),
                data.getStringExtra("displayName"),
                photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
