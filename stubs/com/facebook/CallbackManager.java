package com.facebook;

import android.content.Intent;

/** Stand-in for the Facebook SDK's callback manager (see FacebookSdk): its dialogs answer on their own, so no result comes through here. */
public class CallbackManager
{
    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }
}
