/*
 * Unlike the Adjust SDK's event, no token, revenue or parameter is checked before it is kept.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Adjust SDK's event (see Adjust): it keeps what it is given. */
public class AdjustEvent
{
    public final String token;
    public Double revenue;
    public String currency;
    public String orderId;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();
    public final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustEvent(String token)
    {
        this.token = token;
    }

    public void setRevenue(double revenue, String currency)
    {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public void addCallbackParameter(String key, String value)
    {
        callbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value)
    {
        partnerParameters.put(key, value);
    }
}
