/*
 * Starts the launcher activity under Robolectric, with or without the pro package installed. It
 * checks that the pro-only preferences are enabled exactly when pro is present, and that the
 * upgrade entry appears exactly when it is absent.
 */
package com.dorneto.fingerlock.ui;

import static org.junit.Assert.assertEquals;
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
            // The package goes into Robolectric's shadow package manager before the activity is
            // built, so the fragment sees it when it is created.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // setup() takes the activity through create, start and resume, so the fragment transaction
        // has run.
        MainWrapperActivity activity = Robolectric.buildActivity(MainWrapperActivity.class).setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void proEntriesAndOfferFollowTheProPackage() {
        for (boolean pro : new boolean[] {false, true}) {
            PreferenceFragment fragment = start(pro);
            assertEquals(pro, fragment.findPreference("secure_zone_switch").isEnabled());
            assertEquals(pro, fragment.findPreference("mask_notifications").isEnabled());
            assertEquals(pro, fragment.findPreference("prevent_uninstall").isEnabled());
            // The DP_PS entry exists only without pro: false gives true and true gives false.
            assertEquals(!pro, fragment.findPreference("DP_PS") != null);
            // The master switch starts off, so its title shows the disabled state in both runs.
            assertEquals("Lock disabled", fragment.findPreference("master_switch").getTitle().toString());
        }
    }
}
