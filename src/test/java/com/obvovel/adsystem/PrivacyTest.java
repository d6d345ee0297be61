package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest
{
    @Test
    public void consentIsStoredAndToldToListenersOnlyWhenItChanges()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Privacy privacy = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 0).GetPrivacy();
        assertEquals(Privacy.EGDPRConsentStatus.UNKNOWN, privacy.GetGDPRConsentStatus());
        List<Privacy.EGDPRConsentStatus> heard = new ArrayList<>();
        Privacy.IPrivacyListener listener = heard::add;
        privacy.AddListener(listener);

        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.NOT_GRANTED);

        assertEquals(List.of(Privacy.EGDPRConsentStatus.GRANTED, Privacy.EGDPRConsentStatus.NOT_GRANTED), heard);
        assertEquals(Privacy.EGDPRConsentStatus.NOT_GRANTED, new Privacy().GetGDPRConsentStatus());
    }
}
