/*
 * Puts a fragment holding the settings from the preferences XML in place of the whole content
 * view. The framework saves each change as the user makes it, so this screen has no save code.
 */
package com.simple.apps.recorder.screen.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.simple.apps.recorder.screen.R;

/**
 * The settings that the recorder and the screens read, kept in the "<package>_preferences" store.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
    }

    public static class MyPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
