package com.google.android.gms.common.api;

/** Stand-in for Google Play services' API handle (see GoogleApiClient). */
public class Api<O>
{
    private final String name;

    public Api(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
