package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google sign-in's result (see com.google.android.gms.auth.api.Auth). */
public class GoogleSignInResult
{
    private final Status status;

    public GoogleSignInResult(Status status)
    {
        this.status = status;
    }

    public boolean isSuccess()
    {
        return status.isSuccess();
    }

    public Status getStatus()
    {
        return status;
    }
}
