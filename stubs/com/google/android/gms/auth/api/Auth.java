package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in (a sign-in service, not rebuilt here; see GoogleApiClient): the
 * sign-in screen's result reads as success only when a test has signed a player in.
 */
public class Auth
{
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi
    {
        public Intent getSignInIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data)
        {
            if (data == null)
                return null;
            return new GoogleSignInResult(new Status(GoogleApiClient.getSignedInPlayer() != null ? Status.SUCCESS : Status.SIGN_IN_REQUIRED));
        }
    }
}
