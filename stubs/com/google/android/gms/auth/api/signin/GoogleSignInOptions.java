package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in's options (see com.google.android.gms.auth.api.Auth). */
public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder
    {
        /**
         * The given options are ignored here.
         */
        public Builder(GoogleSignInOptions options)
        {
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions();
        }
    }
}
