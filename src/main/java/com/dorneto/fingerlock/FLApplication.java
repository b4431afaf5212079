/*
 * Keeps the running Application in a static field from onCreate, so the static setters can write
 * to its default shared preferences without being handed a Context. Each setter stores one key and
 * commits at once. isDPInstalled checks only whether the pro package exists on the device.
 */
package com.dorneto.fingerlock;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class FLApplication extends Application {

    /**
     * The running application, whose preferences the static setters write to
     */
    private static FLApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any setter, since getPreferences reads this field.
        instance = this;
    }

    /**
     * Tells whether the DP (pro) package is installed
     */
    public static boolean isDPInstalled(Context context) {
        try {
            // Flag 0 asks for no extra package details, because only the lookup's success matters.
            context.getPackageManager().getPackageInfo("com.dorneto.fingerlock.pro", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setMasterSwitch(boolean status) {
        // commit() writes synchronously, so the value is stored before the setter returns.
        getPreferences().edit().putBoolean("master_switch", status).commit();
    }

    /**
     * @param time the transition time in milliseconds
     */
    public static void setTransitionTimeHook(int time) {
        getPreferences().edit().putInt("transition_time_hook", time).commit();
    }

    public static void setHideNotificationsHook(boolean hide) {
        getPreferences().edit().putBoolean("hide_notifications_hook", hide).commit();
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }
}
