package com.qk.plugin.js.shell;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.qk.plugin.js.shell.util.WindowInsetHelper;

/**
 * The app's start: an immersive full-screen activity whose content is padded below notches.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cutout mode and bar flags are set on the window before the content exists. attach runs
        // after setContentView, because the padding goes on the container set here.
        WindowInsetHelper.applyShortEdgesCutout(getWindow());
        WindowInsetHelper.hideSystemBars(getWindow());
        // The container that the safe top padding goes on.
        setContentView(new FrameLayout(this));
        WindowInsetHelper.attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bar flags cleared while the activity was paused are set again on every resume.
        WindowInsetHelper.onHostResume(this);
    }
}
