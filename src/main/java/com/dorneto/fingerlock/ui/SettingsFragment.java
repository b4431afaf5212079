/*
 * Builds the settings screen from the settings XML resource and wires a listener to each
 * preference that needs one. FLApplication.isDPInstalled decides whether three checkboxes are
 * enabled, whether the DP_PS entry stays in the DP category and whether the store menu item is
 * shown. Changes to the master switch, the secure zone toggle and both secure zone lists go out as
 * broadcasts. The master switch, transition time and notification masking values are also handed
 * to FLApplication setters. The two secure zone lists merge the current selection with saved Wi-Fi
 * names or paired Bluetooth names, and toggling prevent_uninstall posts a notification with reboot
 * actions.
 */
package com.dorneto.fingerlock.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorneto.fingerlock.FLApplication;
import com.dorneto.fingerlock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment {

    /**
     * The hosting activity's context
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); //to allow for menu to be displayed
        addPreferencesFromResource(R.xml.settings);
        // The listeners and menu callbacks below read this field instead of calling getActivity
        // again. It must be set before the list setup calls further down, which take it as an
        // argument.
        context = getActivity();

        // Each key must exist in settings.xml with the cast type, because the results are used
        // below without null checks.
        final PreferenceCategory preferenceCategory_dp = (PreferenceCategory) findPreference("DP");
        final Preference preference_dp_ps = findPreference("DP_PS");

        final CheckBoxPreference preference_secure_zone_switch = (CheckBoxPreference) findPreference("secure_zone_switch");
        final MultiSelectListPreference preference_secure_zone_list_wifi = (MultiSelectListPreference) findPreference("secure_zone_list_wifi");
        final MultiSelectListPreference preference_secure_zone_list_bt = (MultiSelectListPreference) findPreference("secure_zone_list_bt");
        final EditTextPreference preference_transition_time = (EditTextPreference) findPreference("transition_time");
        final CheckBoxPreference preference_mask_notifications = (CheckBoxPreference) findPreference("mask_notifications");
        final CheckBoxPreference preference_uninstall_switch = (CheckBoxPreference) findPreference("prevent_uninstall");
        final CheckBoxPreference preference_master_switch = (CheckBoxPreference) findPreference("master_switch");

        // When this check is false, the three checkboxes stay visible but greyed out, and DP_PS is
        // kept in the DP category. When it is true, DP_PS is removed. onCreateOptionsMenu uses the
        // same check for the store menu item.
        if(FLApplication.isDPInstalled(context)) {
            preference_secure_zone_switch.setEnabled(true);
            preference_mask_notifications.setEnabled(true);
            preference_uninstall_switch.setEnabled(true);
            preferenceCategory_dp.removePreference(preference_dp_ps);
        } else {
            preference_secure_zone_switch.setEnabled(false);
            preference_mask_notifications.setEnabled(false);
            preference_uninstall_switch.setEnabled(false);
        }

        // The title is first set from the persisted checked state so that it is right before any
        // change. The listener below keeps it in step afterwards.
        preference_master_switch.setTitle(preference_master_switch.isChecked() ? getString(R.string.title_master_switch_enabled) : getString(R.string.title_master_switch_disabled));

        preference_master_switch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // A checkbox delivers its new value as a Boolean. Returning true lets the
                // preference save it after the title, the FLApplication call and the broadcast.
                boolean status = (Boolean) o;
                preference.setTitle(status ? getString(R.string.title_master_switch_enabled) : getString(R.string.title_master_switch_disabled));
                FLApplication.setMasterSwitch(status);

                //Broadcast that the master switch changed
                Intent iMS = new Intent();
                iMS.setAction("com.dorneto.fingerlock.MASTER_SWITCH_UPDATE");
                context.sendBroadcast(iMS);
                return true;
            }
        });

        // The broadcast carries no extras, so a receiver has to read the new state itself.
        // Returning true lets the new value be saved.
        preference_secure_zone_switch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                //Broadcast that the secure zone toggle changed
                Intent iSZ = new Intent();
                iSZ.setAction("com.dorneto.fingerlock.SECURE_ZONE_SWITCH_CHANGED");
                context.sendBroadcast(iSZ);
                return true;
            }
        });

        //Setup WiFi list
        setWifiListPreferenceData(preference_secure_zone_list_wifi, context);
        // The entries are rebuilt on every click, so networks saved after the screen opened are
        // picked up without recreating the fragment.
        preference_secure_zone_list_wifi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setWifiListPreferenceData(preference_secure_zone_list_wifi, context);
                return true;
            }
        });
        // This sends the same action as the secure zone switch, so a receiver cannot tell a list
        // change from a toggle change.
        preference_secure_zone_list_wifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                //Broadcast that the secure zone list changed
                Intent iSZ = new Intent();
                iSZ.setAction("com.dorneto.fingerlock.SECURE_ZONE_SWITCH_CHANGED");
                context.sendBroadcast(iSZ);
                return true;
            }
        });


        //Setup Bluetooth list
        setBtListPreferenceData(preference_secure_zone_list_bt, context);
        // This is the Bluetooth counterpart of the Wi-Fi click listener and rebuilds the paired
        // device names on each click.
        preference_secure_zone_list_bt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setBtListPreferenceData(preference_secure_zone_list_bt, context);
                return true;
            }
        });
        preference_secure_zone_list_bt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                //Broadcast that the secure zone list changed
                Intent iSZ = new Intent();
                iSZ.setAction("com.dorneto.fingerlock.SECURE_ZONE_SWITCH_CHANGED");
                context.sendBroadcast(iSZ);
                return true;
            }
        });


        //Set transition time (seconds, at least 2)
        preference_transition_time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    // Integer.valueOf throws NumberFormatException for empty or non-numeric text,
                    // and that case shares the catch below with the range check. Example: 1 is
                    // refused as too small, and 2147484 is refused because Integer.MAX_VALUE /
                    // 1000 is 2147483.
                    int seconds = Integer.valueOf((String) o);
                    if(seconds < 2 || seconds > Integer.MAX_VALUE / 1000) throw new NumberFormatException(); //Number too small or too large
                    // The hook takes milliseconds, so an entry of 5 is stored as 5000. Entries too
                    // large for int after the multiplication are refused above.
                    FLApplication.setTransitionTimeHook(seconds * 1000);
                } catch (NumberFormatException e) {
                    // Returning false rejects the entry, so the previously stored text stays and
                    // the hook is not called.
                    return false;
                }
                return true;
            }
        });

        //Set Hide Notifications Hook
        preference_mask_notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new checkbox value is passed straight on. Unlike the master switch, no
                // broadcast is sent here.
                FLApplication.setHideNotificationsHook((Boolean)o);
                return true;
            }
        });

        //Setup intents for the prevent uninstall notification (open app, reboot, soft reboot)
        Intent i = new Intent(context, MainWrapperActivity.class);
        // These PendingIntents are created once per onCreate and reused by every notification
        // posted below. The two broadcasts share request code 0 but have different actions, so
        // they stay separate intents.
        final PendingIntent pI = PendingIntent.getActivity(context, 0, i, 0);

        Intent iReboot = new Intent("com.dorneto.fingerlock.REBOOT");
        final PendingIntent pIReboot = PendingIntent.getBroadcast(context, 0, iReboot, 0);

        Intent iSoftReboot = new Intent("com.dorneto.fingerlock.SOFT_REBOOT");
        final PendingIntent pISoftReboot = PendingIntent.getBroadcast(context, 0, iSoftReboot, 0);

        preference_uninstall_switch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // The notification is posted on every change of this checkbox, whether it is being
                // checked or cleared, because the value o is not read. Tapping the body opens
                // MainWrapperActivity and is removed by setAutoCancel. The two actions send the
                // REBOOT and SOFT_REBOOT broadcasts.
                Notification notification =
                        new Notification.Builder(context)
                                .setContentTitle(getString(R.string.title_prevent_uninstall))
                                .setContentText(getString(R.string.summary_prevent_uninstall))
                                .setTicker(getString(R.string.ticker_prevent_uninstall))
                                .setSmallIcon(R.drawable.ic_stat_ico_web)
                                .setContentIntent(pI)
                                .addAction(R.drawable.ic_refresh_white_24dp, getString(R.string.reboot), pIReboot)
                                .addAction(R.drawable.ic_refresh_white_24dp, getString(R.string.soft_reboot), pISoftReboot)
                                .setAutoCancel(true).build();

                // Priority is set on the built Notification object, through its public field, not
                // through the builder.
                notification.priority = Notification.PRIORITY_MAX;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 0 means a later toggle replaces the earlier notification instead of
                // adding a second one.
                notificationManager.notify(0, notification);
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is inflated through the activity's inflater. The store item is then hidden
        // under the same isDPInstalled condition that removes DP_PS in onCreate.
        getActivity().getMenuInflater().inflate(R.menu.menu_settings, menu);

        if(FLApplication.isDPInstalled(context)) {
            menu.findItem(R.id.action_play_store).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_play_store:
                startPlayStore();
                break;

            case R.id.action_about:
                openAbout();
                break;

            default:
                break;
        }


        // Every id, including the two handled above, still reaches the superclass, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens an about dialog
     */
    private void openAbout() {
        new MaterialDialog.Builder(context)
                .titleColorRes(R.color.primaryColor)
                .title(R.string.about)
                .negativeText(R.string.close)
                .positiveText(R.string.rate)
                .customView(R.layout.dialog_about, true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // Opens the store listing through the market scheme; if no app handles it,
                        // nothing opens and the dialog still closes.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorneto.fingerlock")));
                        } catch (ActivityNotFoundException e) {
                            //No store app on this device
                        }
                        materialDialog.dismiss();
                    }
                })
                .build().show();
    }

    /**
     * Fills the list of saved Wi-Fi in the preferences menu. It
     *     also keeps previously selected Wi-Fi networks
     *      not seen at the moment.
     *
     * @param lp     the MultiSelectListPreference to apply the list to
     * @param context the context used to reach the Wi-Fi service
     */
    private static void setWifiListPreferenceData(MultiSelectListPreference lp, Context context) {
        //We read the old entry_values and display them
        Set<String> old_entry_values = lp.getValues();
        // Entries and entry values are built from the same strings, so each label equals its
        // stored value. Current selections go first, so they stay listed even if the network is no
        // longer saved. Example: selected {Office} and saved [Home, Office] gives the list Office,
        // Home.
        ArrayList<String> entries = new ArrayList<>();
        ArrayList<String> entry_values = new ArrayList<>();
        for(String value : old_entry_values) {
            entries.add(value);
            entry_values.add(value);
        }
        //We read the saved networks and add those not already listed
        List<String> ssids = getSavedWifi(context);
        // getSavedWifi returns null when Wi-Fi is off or nothing is saved. Only the current
        // selections are listed in that case.
        if(ssids != null) {
            for(String ssid : ssids) {
                // New names are checked only against the current selection, which stops a selected
                // network from appearing twice.
                if(!old_entry_values.contains(ssid)) {
                    entries.add(ssid); entry_values.add(ssid);
                }
            }
        }
        // setEntries and setEntryValues take CharSequence arrays, so the lists are copied into
        // typed arrays of the same length.
        CharSequence[] entries_cs = entries.toArray(new CharSequence[entries.size()]);
        CharSequence[] entryValues_cs = entry_values.toArray(new CharSequence[entry_values.size()]);
        lp.setEntries(entries_cs);
        lp.setEntryValues(entryValues_cs);
    }

    /**
     * Fills the list of paired Bluetooth devices in the preferences menu. It
     *     also keeps previously selected Bluetooth devices not seen at the moment.
     *
     * @param lp     the MultiSelectListPreference to apply the list to
     * @param context the context used to reach the Bluetooth service
     */
    private static void setBtListPreferenceData(MultiSelectListPreference lp, Context context) {
        //We read the old entry_values and display them
        Set<String> old_entry_values = lp.getValues();
        // This works the same way as the Wi-Fi list but uses Bluetooth device names, so the
        // selection is matched by name and not by address. Example: selected {Car} and paired
        // [Car, Watch] gives Car, Watch.
        ArrayList<String> entries = new ArrayList<>();
        ArrayList<String> entry_values = new ArrayList<>();
        for(String value : old_entry_values) {
            entries.add(value);
            entry_values.add(value);
        }
        //We read the paired devices and add those not already listed
        List<String> bt_devices = getSavedBT(context);
        if(bt_devices != null) {
            for(String bt : bt_devices) {
                if(!old_entry_values.contains(bt)) {
                    entries.add(bt); entry_values.add(bt);
                }
            }
        }
        CharSequence[] entries_cs = entries.toArray(new CharSequence[entries.size()]);
        CharSequence[] entryValues_cs = entry_values.toArray(new CharSequence[entry_values.size()]);
        lp.setEntries(entries_cs);
        lp.setEntryValues(entryValues_cs);
    }

    @SuppressWarnings("deprecation")
    private static List<String> getSavedWifi(Context context) {
        // The method returns null, not an empty list, when Wi-Fi is disabled, when no networks are
        // configured or when the manager returns null. Callers must check for null.
        List<String> ssids = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Make sure that Wi-Fi is on, before requesting the set of saved networks
        if (wifiManager.isWifiEnabled()) {
            // Obtain a list of the saved Wi-Fi networks
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if(configuredNetworks != null && !configuredNetworks.isEmpty()) {
                ssids = new ArrayList<>(configuredNetworks.size());
                for(WifiConfiguration wc : configuredNetworks) if(wc.SSID != null) {
                    // The first and last characters are dropped, which removes the quotes that
                    // surround a UTF-8 SSID in WifiConfiguration. Example: the quoted form of Home
                    // becomes Home.
                    ssids.add(wc.SSID.substring(1, wc.SSID.length()-1));
                }
            }
        }
        return ssids;
    }

    private static List<String> getSavedBT(Context context) {
        List<String> bt_cleaned = null;
        BluetoothAdapter btAdapter;
        // BluetoothManager exists from API 18 (JELLY_BEAN_MR2). Older versions fall back to the
        // static default adapter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();
        } else {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // An adapter that is missing, disabled or not fully on yields null, just like an empty
        // bonded set.
        if(btAdapter != null && btAdapter.isEnabled() && btAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
            if(bondedDevices != null && !bondedDevices.isEmpty()) {
                bt_cleaned = new ArrayList<>(bondedDevices.size());
                for(BluetoothDevice bd : bondedDevices) {
                    // getName returns null for a device whose name is not known yet; it is skipped.
                    String name = bd.getName(); if(name != null) bt_cleaned.add(name);
                }
            }
        }
        return bt_cleaned;
    }

    private void startPlayStore() {
        //Start play store to buy pro version
        try {
            // This uses the fragment's own startActivity. When no app handles the market scheme,
            // the exception is swallowed and nothing opens.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.dorneto.fingerlock.pro")));
        } catch (ActivityNotFoundException e) {
            //No store app on this device
        }
    }
}
