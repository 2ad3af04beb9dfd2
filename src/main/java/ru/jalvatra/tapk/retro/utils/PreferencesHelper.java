/*
 * Caches one helper bound to the application context and reads two settings from the default
 * shared preferences. getInstance rebuilds the cached helper only when it receives a different
 * application context.
 */
package ru.jalvatra.tapk.retro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Reads the settings that PreferencesFragment writes.
 */
public class PreferencesHelper {
    private static PreferencesHelper instance;
    private final Context context;
    private final SharedPreferences prefs;

    private PreferencesHelper(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** One instance for the application. */
    public static PreferencesHelper getInstance(Context context) {
        // The cache is keyed on the application context, so it never holds an activity. A second
        // helper appears only when the application object itself changes.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PreferencesHelper(app);
        }
        return instance;
    }

    /** "auto", "day" or "night". */
    public String getTheming() {
        // The default applies until the user picks a value in the settings screen.
        return prefs.getString("theming", "auto");
    }

    public boolean isBADGEEnabled() {
        // The badge stays on until the switch is turned off.
        return prefs.getBoolean("badge", true);
    }
}
