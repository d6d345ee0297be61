/*
 * Loads the native library "moddroid" once, when the class is first used; Start then shows the
 * same long toast three times in a row.
 */
package com.cydenix;

import android.content.Context;
import android.widget.Toast;

public class pmt {
    static {
        System.loadLibrary("moddroid");
    }

    public static void Start(final Context context) {
        Toast.makeText(context, "apphub.example", Toast.LENGTH_LONG).show();
        Toast.makeText(context, "apphub.example", Toast.LENGTH_LONG).show();
        Toast.makeText(context, "apphub.example", Toast.LENGTH_LONG).show();
    }
}
