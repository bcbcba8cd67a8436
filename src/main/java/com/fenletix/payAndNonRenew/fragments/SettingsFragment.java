package com.fenletix.payAndNonRenew.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.fenletix.payAndNonRenew.R;

/**
 * The app's preferences, stored in the default shared preferences.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drawn over the screen it was opened from, which stays beneath it.
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);
    }
}
