package com.fendabex.pius.antivishing;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user turn the call reminder on and off
 * and choose the registration server
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When changed, each preference is saved under its key in the default SharedPreferences.
        addPreferencesFromResource(R.xml.preferences);
    }
}
