// Stand-in for Play services sign-in (play-services-auth, not served by Maven Central). It signs nobody in
// by itself: a sign-in screen's result intent (a test's own) hands it the id token under EXTRA_ID_TOKEN;
// that account is then the last signed-in one, kept for the process.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_ID_TOKEN = "idToken";
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {}

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) { return lastAccount; }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) { return new GoogleSignInClient(options); }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (token == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        lastAccount = new GoogleSignInAccount(token);
        return Tasks.forResult(lastAccount);
    }
}
