/*
 * Checks under Robolectric, with no licence key set, that SettingsManager.initialize reports the
 * refusal through a long toast on the main looper. It also checks that afterwards the context is
 * not licensed and the settings are neither permitted nor loaded.
 */
package com.dorbefen.locationmanager.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.dorbefen.locationmanager.param.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutKeyTheLicenceIsRefusedAndShown() {
        SettingsManager.initialize(context);
        // No toast before the looper runs: the report is queued, not shown inline.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        assertFalse(LicenseVerifier.isLicensed(context));
        assertFalse(SettingsManager.isPermitted(context));
        assertFalse(SettingsManager.isLoaded());
    }
}
