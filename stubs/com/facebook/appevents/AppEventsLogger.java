package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/** Stand-in for the Facebook SDK's app events (see com.facebook.FacebookSdk): it keeps the purchases it is given. */
public class AppEventsLogger
{
    private static final List<String> purchases = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context)
    {
        if (!FacebookSdk.isInitialized())
            throw new IllegalStateException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency)
    {
        synchronized (purchases)
        {
            purchases.add(amount.toPlainString() + " " + currency.getCurrencyCode());
        }
    }

    /** The purchases logged, as "amount currency". */
    public static List<String> getPurchases()
    {
        synchronized (purchases)
        {
            return new ArrayList<>(purchases);
        }
    }
}
