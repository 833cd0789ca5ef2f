package com.lornevel.vivibook;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevel.utils.Utils;

/**
 * The activity every screen extends. It applies the app's text scale (Settings: enable_fontScale
 * and fontScale) on top of the system's, so a screen created or recreated after a change shows
 * text at the chosen size. The app's start-up runs in ViviApplication.
 */
public class BaseActivity extends AppCompatActivity {

    /** The activity itself as a Context, for services that need an activity (SettingsActivity prints through it). */
    protected final Context baseContext = this;

    @Override
    protected void attachBaseContext(Context newBase) {
        float scale = Utils.pref == null ? 1f : Utils.getFontScale();
        if (scale != 1f && scale > 0f) {
            Configuration override = new Configuration();
            override.fontScale = newBase.getResources().getConfiguration().fontScale * scale;
            newBase = newBase.createConfigurationContext(override);
        }
        super.attachBaseContext(newBase);
    }
}
