package com.vungle.warren;

/** Stand-in for the Vungle SDK's play settings (see Vungle). */
public class AdConfig
{
    /**
     * The orientation is ignored in this stub.
     */
    public void setAdOrientation(int orientation)
    {
    }
}
