/*
 * Bridges friend-related results into native code: invites, progress and challengers, each tagged
 * with the caller's callback id. Failure events pass only that id. Invite statuses are converted
 * from enums to integer codes before crossing, while progress byte arrays and challenger ids go
 * through as received. Release zeroes the handle, and every callback then returns early.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

@Keep
public class Friends implements com.obvovel.adsystem.Friends.IFriends
{
    @Keep
    Friends(long pointer)
    {
        nativeHandle = pointer;
    }

    @Override
    public void OnFriendsInviteFailed(int callbackId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnFriendsInviteFailed(nativeHandle, callbackId);
    }

    @Override
    public void OnFriendsInviteResponseReceived(int callbackId, @NonNull Map<String, com.obvovel.adsystem.Friends.EInviteStatus> statusMap)
    {
        if (nativeHandle == 0)
            return;

        // Native code receives plain Integer codes rather than enum objects. A map of {"p1" ->
        // status} becomes a new map {"p1" -> status.asInt()} with the same keys, and statusMap
        // itself is left untouched.
        Map<String, Integer> statusCodes = new HashMap<>();
        for (Map.Entry<String, com.obvovel.adsystem.Friends.EInviteStatus> entry: statusMap.entrySet())
            statusCodes.put(entry.getKey(), entry.getValue().asInt());

        nativeOnFriendsInviteResponseReceived(nativeHandle, callbackId, statusCodes);
    }

    @Override
    public void OnFriendsProgressFailed(int callbackId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnFriendsProgressFailed(nativeHandle, callbackId);
    }

    @Override
    public void OnFriendsProgressReceived(int callbackId, @NonNull Map<String, byte[]> progressMap)
    {
        if (nativeHandle == 0)
            return;

        // The map reference is passed as is, so native code sees the same byte arrays the caller
        // handed in.
        nativeOnFriendsProgressReceived(nativeHandle, callbackId, progressMap);
    }

    @Override
    public void OnFriendsChallengersFailed(int callbackId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnFriendsChallengersFailed(nativeHandle, callbackId);
    }

    @Override
    public void OnFriendsChallengersReceived(int callbackId, @NonNull String[] ids)
    {
        if (nativeHandle == 0)
            return;

        nativeOnFriendsChallengersReceived(nativeHandle, callbackId, ids);
    }

    @Keep
    void Release()
    {
        // After this the handle is zero, and all six callbacks stop reaching native code.
        nativeHandle = 0;
    }

    private long nativeHandle = 0;

    native void nativeOnFriendsInviteFailed(long pointer, int callbackId);
    native void nativeOnFriendsInviteResponseReceived(long pointer, int callbackId, Map<String, Integer> statusCodes);
    native void nativeOnFriendsProgressReceived(long pointer, int callbackId, Map<String, byte[]> progressMap);
    native void nativeOnFriendsProgressFailed(long pointer, int callbackId);
    native void nativeOnFriendsChallengersReceived(long pointer, int callbackId, String[] ids);
    native void nativeOnFriendsChallengersFailed(long pointer, int callbackId);
}
