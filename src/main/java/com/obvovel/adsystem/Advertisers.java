/*
 * Module that holds the advertiser providers built from the configuration map and, in test mode,
 * adds their parameters to refresh queries.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Advertisers extends Module
{
    @NonNull
    private Provider[] advertisers = new Provider[] {};

    @Keep
    public Advertisers(@NonNull final Communicator communicator, @NonNull final Map<Integer, Object> map)
    {
        super(communicator, "Advertiser");
        final List<Provider> all = Provider.BuildAll(Parameters.EModule.ADVERTISERS, map, Provider.class);
        // Filled before PostInit, so the array already holds the built providers when PostInit
        // runs.
        advertisers = all.toArray(new Provider[all.size()]);
        PostInit();
    }

    @Override
    @Keep
    public void Release()
    {
        // Reset to an empty array rather than null before the base release, keeping the field's
        // non-null contract for later BuildRefreshQuery calls.
        advertisers = new Provider[] {};
        super.Release();
    }

    @NonNull
    @Override
    protected JSONObject BuildRefreshQuery(final int id, @NonNull final JSONObject opts, final boolean testMode)
    {
        // Provider parameters are added only in test mode; otherwise opts is returned unchanged.
        if (testMode)
            Utils.JSONExtendParams(opts, advertisers);
        return opts;
    }
}
