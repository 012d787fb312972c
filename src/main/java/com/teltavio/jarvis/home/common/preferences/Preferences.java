/*
 * Activity whose only work is to put a PreferencesFragment in as the screen's whole content.
 */
package com.teltavio.jarvis.home.common.preferences;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen opened from the main menu: it shows PreferencesFragment.
 */
public class Preferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the fragment it held, so adding one only on
        // a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }
}
