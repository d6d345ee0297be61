package com.google.android.gms.ads;

import java.util.List;

/** Stand-in for the Mobile Ads SDK's request configuration (see MobileAds). */
public class RequestConfiguration
{
    private final List<String> testDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds)
    {
        this.testDeviceIds = testDeviceIds;
    }

    public List<String> getTestDeviceIds()
    {
        return testDeviceIds;
    }

    public static class Builder
    {
        private List<String> testDeviceIds;

        public Builder setTestDeviceIds(List<String> testDeviceIds)
        {
            this.testDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build()
        {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
