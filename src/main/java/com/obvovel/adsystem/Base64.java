package com.obvovel.adsystem;

import androidx.annotation.NonNull;

// Standard Base64, as the server writes it; the platform's codec does the work.
public class Base64
{
    @NonNull
    public static String encode(@NonNull byte[] data)
    {
        // NO_WRAP keeps the output on one line, with no line breaks inserted.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    @NonNull
    public static byte[] decode(String data) throws Base64DecoderException
    {
        try
        {
            // The platform decoder rejects bad input with IllegalArgumentException, which becomes
            // the checked exception below.
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            throw new Base64DecoderException("Bad Base64 data: " + e.getMessage());
        }
    }
}
