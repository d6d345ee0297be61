/*
 * Checks AdSystem's permission flow. When a rationale should be shown, the listener's dialog comes
 * first and receives ok and cancel runnables. Cancel leads to the denied callback, while ok passes
 * on to the system request, whose result arrives through PermissionRequestFragment. Two requests
 * made together are handled one at a time, so the second dialog is heard only after the first is
 * answered.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest
{
    @Test
    public void aCanceledDialogDeniesAndTheNextRequestGoesThroughDialogAndSystem()
    {
        AppActivity activity = Host.start().get();
        AdSystem adSystem = AdSystem.GetInstance();
        final List<String> heard = new ArrayList<>();
        final List<Runnable[]> dialogs = new ArrayList<>();
        adSystem.SetPermissionDialogListener((permission, ok, cancel) -> {
            heard.add("dialog " + permission);
            dialogs.add(new Runnable[] {ok, cancel});
        });
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Setting a rationale for both permissions makes each request go through the dialog first.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        adSystem.RequestPermission(Manifest.permission.CAMERA, () -> heard.add("camera granted"), () -> heard.add("camera denied"));
        adSystem.RequestPermission(Manifest.permission.RECORD_AUDIO, () -> heard.add("audio granted"), () -> heard.add("audio denied"));
        // Runs posted work so that the first dialog reaches the listener.
        Host.idle();
        dialogs.get(0)[1].run();
        // Ok on the audio dialog hands over to the system request, so no audio callback is heard
        // until the result below.
        dialogs.get(1)[0].run();
        assertEquals(List.of("dialog android.permission.CAMERA", "camera denied", "dialog android.permission.RECORD_AUDIO"), heard);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is delivered by hand through the fragment, after the shadow application has
        // granted the permission.
        AdSystem.PermissionRequestFragment.fragment.onRequestPermissionsResult(15867,
            new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        // With no rationale set for READ_PHONE_STATE, no dialog is heard and the grant is reported
        // at once.
        adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, () -> heard.add("phone granted"), null);
        assertEquals(List.of("dialog android.permission.CAMERA", "camera denied", "dialog android.permission.RECORD_AUDIO",
            "audio granted", "phone granted"), heard);
    }
}
