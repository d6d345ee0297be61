/*
 * Checks the GDPR consent status that the ad system's Privacy object keeps. It starts UNKNOWN, a
 * listener hears each real change, and the last value is still there for a new Privacy object.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest
{
    @Test
    public void consentIsStoredAndToldToListenersOnlyWhenItChanges()
    {
        Host.start();
        Privacy privacy = AdSystem.GetInstance().GetPrivacy();
        assertEquals(Privacy.EGDPRConsentStatus.UNKNOWN, privacy.GetGDPRConsentStatus());
        List<Privacy.EGDPRConsentStatus> heard = new ArrayList<>();
        Privacy.IPrivacyListener listener = heard::add;
        privacy.AddListener(listener);

        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        // Setting GRANTED a second time is a repeat, so the list the listener fills holds GRANTED
        // only once.
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.NOT_GRANTED);

        assertEquals(List.of(Privacy.EGDPRConsentStatus.GRANTED, Privacy.EGDPRConsentStatus.NOT_GRANTED), heard);
        // A freshly constructed Privacy reads NOT_GRANTED, so the status is kept beyond the
        // instance that set it.
        assertEquals(Privacy.EGDPRConsentStatus.NOT_GRANTED, new Privacy().GetGDPRConsentStatus());
    }
}
