package com.vungle.warren;

/** Stand-in for the Vungle SDK's play settings (see Vungle). */
public class AdConfig
{
    private int orientation;

    public void setAdOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    public int getAdOrientation()
    {
        return orientation;
    }
}
