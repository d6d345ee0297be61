/*
 * The current token lives only in memory; the SDK also caches it across launches.
 */
package com.facebook;

import java.util.Collection;
import java.util.Date;

/** Stand-in for the Facebook SDK's access token (see FacebookSdk). */
public class AccessToken
{
    private static AccessToken current;

    private final String userId;
    private final Collection<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires)
    {
        this.userId = userId;
        this.permissions = permissions;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken()
    {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token)
    {
        current = token;
    }

    public String getUserId()
    {
        return userId;
    }

    public Collection<String> getPermissions()
    {
        return permissions;
    }

    public boolean isExpired()
    {
        return new Date().after(expires);
    }
}
