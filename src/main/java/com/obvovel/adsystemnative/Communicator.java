/*
 * Forwards three communicator events into native code: response received, receive failed and
 * device id loaded. None of them carries data beyond the stored handle. Release sets the handle to
 * zero, and each callback checks for zero first, so events after release are dropped.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public class Communicator implements com.obvovel.adsystem.Communicator.ICommunicator
{
    // *********************************************************************
    // CONSTRUCTOR
    //
    @Keep
    Communicator(long pointer)
    {
        // Stored as given; a zero pointer here would make the wrapper inert from the start.
        nativeHandle = pointer;
    }

    @Keep
    void Release()
    {
        nativeHandle = 0;
    }

    // *********************************************************************
    // ICOMMUNICATOR
    //
    @Override
    public void OnCommunicatorResponseReceived()
    {
        // Returning on zero keeps native code from being called with a released handle.
        if (nativeHandle == 0)
            return;

        nativeOnCommunicatorResponseReceived(nativeHandle);
    }

    @Override
    public void OnCommunicatorResponseReceiveFailed()
    {
        if (nativeHandle == 0)
            return;

        nativeOnCommunicatorResponseReceiveFailed(nativeHandle);
    }

    @Override
    public void OnCommunicatorDeviceIdLoaded()
    {
        if (nativeHandle == 0)
            return;

        nativeOnCommunicatorDeviceIdLoaded(nativeHandle);
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle;

    // *********************************************************************
    // NATIVE METHODS
    //
    private native void nativeOnCommunicatorResponseReceived(long pointer);
    private native void nativeOnCommunicatorResponseReceiveFailed(long pointer);
    private native void nativeOnCommunicatorDeviceIdLoaded(long pointer);
}
