/*
 * Builds the settings screen from R.xml.preferences and shows, as the client_id summary, the id
 * stored under APIKEY in the "KEY" preferences file. The static fa field lets code outside the
 * fragment reach the screen and refresh that summary.
 */
package ru.jalvatra.tapk.retro.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import ru.jalvatra.tapk.retro.R;

/**
 * The settings screen: refresh overlay theme, badge switch and the client ID the server issued.
 */
public class PreferencesFragment extends PreferenceFragmentCompat {
    /** The settings screen last created, refreshed by UpdateActivity when a client id arrives. */
    public static PreferencesFragment fa;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // fa keeps pointing at this fragment after it leaves the screen. It is replaced only when
        // another instance creates its preferences.
        fa = this;
        updateClientID();
    }

    /** Shows the stored client id. Callable from any thread: the change runs on the main thread. */
    public void updateClientID() {
        // The id is read on the calling thread; only setSummary is posted to the main thread. An
        // unset id shows as "". requireContext throws if the fragment is no longer attached.
        String id = requireContext().getSharedPreferences("KEY", Context.MODE_PRIVATE).getString("APIKEY", "");
        new Handler(Looper.getMainLooper()).post(() -> findPreference("client_id").setSummary(id));
    }
}
