/*
 * Shows SettingsFragment as the activity's whole content, adding it only on a fresh start so a
 * restored fragment is not added twice.
 */
package com.dorneto.fingerlock.ui;

import android.app.Activity;
import android.os.Bundle;

public class MainWrapperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
