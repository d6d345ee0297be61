package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Stand-in for the Mobile Ads SDK's response info (see MobileAds): one response, served by AdMob itself. */
public class ResponseInfo
{
    private final String responseId = UUID.randomUUID().toString();
    private final List<AdapterResponseInfo> responses;

    public ResponseInfo(String adUnitId)
    {
        responses = Collections.singletonList(new AdapterResponseInfo(null, "{\"ad_unit_id\":\"" + adUnitId + "\"}"));
    }

    public String getResponseId()
    {
        return responseId;
    }

    public String getMediationAdapterClassName()
    {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }

    public List<AdapterResponseInfo> getAdapterResponses()
    {
        return responses;
    }
}
