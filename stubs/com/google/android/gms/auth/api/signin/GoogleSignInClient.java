/* Stand-in for Google sign-in's client: see GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** Succeeds only for an account that is already signed in; otherwise the screen is needed. */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.account == null) {
            return Tasks.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return Tasks.forResult(GoogleSignIn.account);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Tasks.forResult(null);
    }
}
