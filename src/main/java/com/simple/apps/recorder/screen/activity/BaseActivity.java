/*
 * Gives each screen a handle to the app's named preference store, plus string load and save calls
 * that go through PreferenceUtil.
 */
package com.simple.apps.recorder.screen.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.simple.apps.recorder.screen.util.PreferenceUtil;

/**
 * Every screen reads and writes the "<package>_preferences" store that PreferenceUtil,
 * AdmobUtil and the settings screen use.
 */
public class BaseActivity extends AppCompatActivity {

    public SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The store is opened before super.onCreate, so it is ready for any code that runs inside
        // the superclass creation as well as for subclasses.
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }

    public String loadString(String key) {
        return PreferenceUtil.loadString(this, key);
    }

    public void saveString(String key, String value) {
        PreferenceUtil.saveString(this, key, value);
    }
}
