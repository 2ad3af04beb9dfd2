/*
 * Hosts the app's two screens in one container, swapped by the bottom navigation. Each selection
 * replaces the container's fragment with a newly built UpdateActivity or PreferencesFragment, so
 * neither screen keeps its views or fields across a switch.
 */
package ru.jalvatra.tapk.retro.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.jalvatra.tapk.retro.R;
import ru.jalvatra.tapk.retro.ui.fragments.PreferencesFragment;

/**
 * The start: the updates screen and the settings screen under a bottom navigation.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navigation = findViewById(R.id.bottomnav_main);
        navigation.setOnItemSelectedListener(item -> {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_main, item.getItemId() == R.id.menu_update
                            ? new UpdateActivity() : new PreferencesFragment())
                    .commit();
            return true;
        });
        // setSelectedItemId fires the listener above, which adds the updates screen on a fresh
        // start. On recreation the fragment manager restores the shown fragment itself, so this
        // selection is skipped.
        if (savedInstanceState == null) {
            navigation.setSelectedItemId(R.id.menu_update);
        }
    }
}
