/*
 * An SDK error that carries its numeric code.
 */
package com.vungle.warren.error;

/** Stand-in for the Vungle SDK's error (see com.vungle.warren.Vungle). */
public class VungleException extends Exception
{
    public static final int NO_SERVE = 1;
    public static final int NO_APP_ID = 6;
    public static final int NOT_INITIALIZED = 9;

    private final int code;

    public VungleException(int code)
    {
        super("Vungle error " + code);
        this.code = code;
    }

    public int getExceptionCode()
    {
        return code;
    }
}
