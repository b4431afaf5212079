package com.dorneto.fingerlock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainWrapperActivityTest {

    /** Starts the launcher activity, with the pro package installed first when asked. */
    static SettingsFragment start(boolean pro) {
        if (pro) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.dorneto.fingerlock.pro";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        MainWrapperActivity activity = Robolectric.buildActivity(MainWrapperActivity.class).setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void withoutProTheProEntriesAreDisabledAndThePackageIsOffered() {
        PreferenceFragment fragment = start(false);
        assertFalse(fragment.findPreference("secure_zone_switch").isEnabled());
        assertFalse(fragment.findPreference("mask_notifications").isEnabled());
        assertFalse(fragment.findPreference("prevent_uninstall").isEnabled());
        assertNotNull(fragment.findPreference("DP_PS"));
        assertEquals("Lock disabled", fragment.findPreference("master_switch").getTitle().toString());
    }

    @Test
    public void withProTheProEntriesAreEnabledAndTheOfferIsGone() {
        PreferenceFragment fragment = start(true);
        assertTrue(fragment.findPreference("secure_zone_switch").isEnabled());
        assertTrue(fragment.findPreference("mask_notifications").isEnabled());
        assertTrue(fragment.findPreference("prevent_uninstall").isEnabled());
        assertNull(fragment.findPreference("DP_PS"));
    }
}
