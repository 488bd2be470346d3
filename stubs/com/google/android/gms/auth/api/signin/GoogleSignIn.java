/*
 * Stand-in for Google sign-in (the sign-in service is not part of this project). It keeps the one
 * account signed in on this device in memory. The sign-in screen is the activity that the sign-in
 * intent names; its answer carries the chosen account's id in the extra "accountId", and no answer
 * means the user cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("accountId") == null) {
            return Tasks.forException(new ApiException(CommonStatusCodes.CANCELED));
        }
        account = new GoogleSignInAccount(data.getStringExtra("accountId"));
        return Tasks.forResult(account);
    }
}
