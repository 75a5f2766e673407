package com.pelnotix.screencapture;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher, and the screen a notification opens: it shows the settings.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new settingsFragment())
                    .commit();
        }
    }
}
