/*
 * Stand-in for Google Play games' achievements client: each account's unlocked achievements are
 * kept in memory, and unlocking needs the account to be the one still signed in.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    private static final Map<String, Set<String>> unlocked = new HashMap<>();
    private final Activity activity;
    private final GoogleSignInAccount account;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * This stub records unlocks only in this process's memory and never reports them to Play
     * Games.
     */
    public Task<Void> unlockImmediate(String id) {
        if (account != GoogleSignIn.getLastSignedInAccount(activity)) {
            return Tasks.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        Set<String> ids = unlocked.get(account.getId());
        if (ids == null) {
            ids = new HashSet<>();
            unlocked.put(account.getId(), ids);
        }
        ids.add(id);
        return Tasks.forResult(null);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
