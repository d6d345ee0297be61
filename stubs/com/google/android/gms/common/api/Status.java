/*
 * Wraps one status code, parcelled as a single int; unlike Play services, it never has a
 * resolution, and starting one always throws.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for Google Play services' status (see GoogleApiClient); it has no resolution. */
public class Status implements Parcelable
{
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INTERRUPTED = 14;
    public static final int CANCELED = 16;

    private final int code;

    public Status(int code)
    {
        this.code = code;
    }

    public int getStatusCode()
    {
        return code;
    }

    public boolean isSuccess()
    {
        return code == SUCCESS;
    }

    public boolean isCanceled()
    {
        return code == CANCELED;
    }

    public boolean isInterrupted()
    {
        return code == INTERRUPTED;
    }

    public boolean hasResolution()
    {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        throw new IntentSender.SendIntentException("No resolution");
    }

    @Override
    public String toString()
    {
        return "Status{statusCode=" + code + "}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(code);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>()
    {
        @Override
        public Status createFromParcel(Parcel in)
        {
            return new Status(in.readInt());
        }

        @Override
        public Status[] newArray(int size)
        {
            return new Status[size];
        }
    };
}
