/*
 * Drives SettingsFragment's preference listeners and menu items directly, then checks their
 * effects through Robolectric shadows. The effects checked are the stored preferences, broadcast
 * actions, a posted notification and started store intents. start from MainWrapperActivityTest
 * builds each fragment, and its pro flag decides which entries are active. The secure-zone tests
 * seed an old selection, fake saved Wi-Fi networks or paired Bluetooth devices, and then check the
 * list's order and contents.
 */
package com.dorneto.fingerlock.ui;

import static com.dorneto.fingerlock.ui.MainWrapperActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorneto.fingerlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default store that FLApplication's setters write to.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private String lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Gives the action of the most recent broadcast, or null when nothing has been sent.
        return intents.isEmpty() ? null : intents.get(intents.size() - 1).getAction();
    }

    /** Hands a new value to the preference's change listener, as a user's edit does. */
    private static boolean change(Preference preference, Object value) {
        // Calling the listener directly bypasses the UI; the return value tells whether the
        // preference accepts the new value.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void masterSwitchRetitlesStoresAndBroadcasts() {
        Preference master = start(false).findPreference("master_switch");
        for (boolean status : new boolean[] {true, false}) {
            // Running true and then false checks both directions of the title and stored value.
            assertTrue(change(master, status));
            assertEquals(status ? "Lock enabled" : "Lock disabled", master.getTitle().toString());
            // The default is the opposite of the expected value, so the assert fails if the key
            // was never written.
            assertEquals(status, prefs.getBoolean("master_switch", !status));
            assertEquals("com.dorneto.fingerlock.MASTER_SWITCH_UPDATE", lastBroadcast());
        }
    }

    @Test
    public void secureZoneSwitchBroadcasts() {
        assertTrue(change(start(true).findPreference("secure_zone_switch"), true));
        assertEquals("com.dorneto.fingerlock.SECURE_ZONE_SWITCH_CHANGED", lastBroadcast());
    }

    /**
     * Checks a secure zone list: the old selection (first expected value) first, then each other
     * value once; only the old selection once its radio is turned off; a broadcast on change.
     */
    private void assertSecureZoneList(String key, Runnable turnOff, CharSequence... expected) {
        MultiSelectListPreference list = (MultiSelectListPreference) start(true).findPreference(key);
        // expected[0] is the seeded old selection, so the first entry value must be it.
        assertArrayEquals(expected, list.getEntryValues());

        // With the radio off, the click listener rebuilds the list from the old selection alone.
        turnOff.run();
        list.getOnPreferenceClickListener().onPreferenceClick(list);
        assertArrayEquals(new CharSequence[] {expected[0]}, list.getEntries());

        // The new value is a set holding only the old selection, the same shape a user's
        // multi-select produces.
        assertTrue(change(list, Collections.singleton(expected[0].toString())));
        assertEquals("com.dorneto.fingerlock.SECURE_ZONE_SWITCH_CHANGED", lastBroadcast());
    }

    @Test
    public void wifiListKeepsOldSelectionFirstAndSavedNetworksOnce() {
        // Seeds "Office" as the old selection, which is also one of the saved networks below.
        prefs.edit().putStringSet("secure_zone_list_wifi", Collections.singleton("Office")).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        for (String ssid : new String[] {"Home", "Office"}) {
            WifiConfiguration config = new WifiConfiguration();
            // SSIDs are stored in quotes as Android keeps them, yet the expected values are bare,
            // so the list must show them unquoted.
            config.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(config);
        }
        // Expected order: "Office" first as the old selection, then "Home"; "Office" is not
        // repeated although it is also saved.
        assertSecureZoneList("secure_zone_list_wifi", () -> wifi.setWifiEnabled(false), "Office", "Home");
    }

    @Test
    public void bluetoothListKeepsOldSelectionFirstAndPairedDevicesOnce() {
        prefs.edit().putStringSet("secure_zone_list_bt", Collections.singleton("Car")).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow adapter is marked enabled and in STATE_ON, so the device lookup sees
        // Bluetooth as on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        HashSet<BluetoothDevice> devices = new HashSet<>();
        // Placeholder addresses; only the device names appear in the list.
        String[][] paired = {{"00:00:00:00:00:01", "Car"}, {"00:00:00:00:00:02", "Watch"}};
        for (String[] device : paired) {
            BluetoothDevice bd = ShadowBluetoothDevice.newInstance(device[0]);
            shadowOf(bd).setName(device[1]);
            devices.add(bd);
        }
        shadowOf(adapter).setBondedDevices(devices);
        // "Car" is both the old selection and a paired device, yet it must appear only once, ahead
        // of "Watch".
        assertSecureZoneList("secure_zone_list_bt", () -> shadowOf(adapter).setEnabled(false), "Car", "Watch");
    }

    @Test
    public void transitionTimeTakesWholeSecondsFromTwoAsMilliseconds() {
        Preference time = start(false).findPreference("transition_time");
        // "1" is below the two-second minimum and "abc" is not a number; both are rejected without
        // writing anything.
        assertFalse(change(time, "1"));
        assertFalse(change(time, "abc"));
        assertFalse(prefs.contains("transition_time_hook"));
        assertTrue(change(time, "5"));
        // "5" seconds is stored as 5 × 1000 = 5000 milliseconds.
        assertEquals(5000, prefs.getInt("transition_time_hook", 0));
    }

    @Test
    public void maskNotificationsHandsOnItsValue() {
        // Needs pro so the preference is active; the boolean passes straight through to
        // hide_notifications_hook.
        assertTrue(change(start(true).findPreference("mask_notifications"), true));
        assertTrue(prefs.getBoolean("hide_notifications_hook", false));
    }

    @Test
    public void preventUninstallPostsRebootNotification() {
        // The notification is posted even when the value is false, and its id is 0.
        assertTrue(change(start(true).findPreference("prevent_uninstall"), false));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Prevent uninstall", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainWrapperActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Action order matters: index 0 is the full reboot and index 1 is the soft reboot.
        assertEquals("Reboot", notification.actions[0].title);
        assertEquals("com.dorneto.fingerlock.REBOOT", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("Soft reboot", notification.actions[1].title);
        assertEquals("com.dorneto.fingerlock.SOFT_REBOOT", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void storeEntryOpensProListingAndHidesWithPro() {
        SettingsFragment fragment = start(false);
        assertTrue(shadowOf(fragment.getActivity()).getOptionsMenu().findItem(R.id.action_play_store).isVisible());
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_play_store);
        // The store entry points at the pro package's market listing.
        assertEquals("market://details?id=com.dorneto.fingerlock.pro",
                shadowOf(fragment.getActivity()).getNextStartedActivity().getDataString());

        // With pro installed, the entry is hidden from the options menu.
        assertFalse(shadowOf(start(true).getActivity()).getOptionsMenu().findItem(R.id.action_play_store).isVisible());

        // Without a store app the entry opens nothing and throws nothing.
        shadowOf(app).checkActivities(true);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_play_store);
    }

    @Test
    public void aboutDialogRatesAndCloses() {
        SettingsFragment fragment = start(false);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_about);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button is Rate; it both closes the dialog and opens the free app's market
        // listing.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.dorneto.fingerlock",
                shadowOf(fragment.getActivity()).getNextStartedActivity().getDataString());

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_about);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());

        // Without a store app Rate opens nothing and still closes the dialog.
        shadowOf(app).checkActivities(true);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_about);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Even when startActivity throws, the dialog must still end up dismissed.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }
}
