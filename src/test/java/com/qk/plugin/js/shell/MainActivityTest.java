/*
 * Starts MainActivity under Robolectric through the package's launcher intent, then checks what
 * its window setup does: no action bar, sticky immersive flags with swipe-to-show bars, short-edge
 * cutout mode, top padding worked out from insets and the content's screen position, flags
 * restored on resume, and a cutout fallback tied to the device's brand and model. The helpers
 * build an 80-pixel status-bar inset, run the activity through setup, and push insets through the
 * decor view so that the padded FrameLayout child can be read back.
 */
package com.qk.plugin.js.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts the app as Android does, through its launcher intent, and checks each job of the
 * window helper on the running activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Masking the decor's flags with this value at the check sites ignores any other flags set
     * alongside these six.
     */
    private static final int IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static Intent launchIntent() {
        // The package manager returns null when no launcher activity is declared, which the first
        // test's assertNotNull would catch.
        return RuntimeEnvironment.getApplication()
            .getPackageManager()
            .getLaunchIntentForPackage("com.qk.plugin.js.shell");
    }

    private static ActivityController<MainActivity> launch() {
        // setup() drives create, start and resume, so both onCreate and onResume of MainActivity
        // have run before any assertion.
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
    }

    /** Insets with an 80-pixel status bar, shown or hidden. */
    private static WindowInsets.Builder statusBar(boolean visible) {
        // Tests pass false to model a hidden status bar, which makes the padding depend on the
        // cutout instead.
        return new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 80, 0, 0))
            .setVisible(WindowInsets.Type.statusBars(), visible);
    }

    /** Dispatches insets to the decor view and returns the padded child of the content. */
    private static View dispatch(MainActivity activity, WindowInsets insets) {
        // Insets go to the decor view so they travel down the hierarchy to whatever listener the
        // helper installed.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Index 0 is the FrameLayout that MainActivity passes to setContentView.
        return content.getChildAt(0);
    }

    @Test
    public void launcherIntentStartsMainActivityWithoutActionBar() {
        Intent intent = launchIntent();
        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(launch().get().getActionBar());
    }

    @Test
    public void hidesSystemBarsImmersively() {
        MainActivity activity = launch().get();
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE_STICKY, decor.getSystemUiVisibility() & IMMERSIVE_STICKY);
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void drawsIntoShortEdgeCutout() {
        MainActivity activity = launch().get();
        assertEquals(
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void visibleStatusBarPadsContentTopAndKeepsOtherPadding() {
        MainActivity activity = launch().get();
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Non-zero side and bottom padding show that only the top value is replaced.
        child.setPadding(5, 0, 6, 7);
        WindowInsets insets = statusBar(true).build();

        dispatch(activity, insets);

        assertEquals(80, child.getPaddingTop());
        assertEquals(5, child.getPaddingLeft());
        assertEquals(6, child.getPaddingRight());
        assertEquals(7, child.getPaddingBottom());
    }

    @Test
    public void paddingFollowsContentPositionOnScreen() {
        MainActivity activity = launch().get();
        View content = activity.findViewById(android.R.id.content);
        WindowInsets statusBar = statusBar(true).build();

        // Content 50 pixels above the visible frame is covered by that much, whatever the bars.
        content.setTranslationY(-50);
        // CONSUMED carries no bar insets, so the expected 50 comes only from the upward shift.
        assertEquals(50, dispatch(activity, WindowInsets.CONSUMED).getPaddingTop());
        // Content that starts lower on screen is clear of the status bar.
        content.setTranslationY(120);
        // With the content top at 120 and the bar ending at 80, no overlap remains, so padding is
        // 0.
        assertEquals(0, dispatch(activity, statusBar).getPaddingTop());
    }

    @Test
    public void resumeRestoresClearedBarFlags() {
        ActivityController<MainActivity> controller = launch();
        View decor = controller.get().getWindow().getDecorView();
        // Pausing first and then clearing the flags mimics the system dropping them while the app
        // is in the background; resume must set them again.
        controller.pause();
        decor.setSystemUiVisibility(0);

        controller.resume();

        assertEquals(IMMERSIVE_STICKY, decor.getSystemUiVisibility() & IMMERSIVE_STICKY);
    }

    @Test
    public void hiddenStatusBarFallsBackToCutoutOnlyOnRealmeGt7() {
        MainActivity activity = launch().get();
        // The cutout's safe top inset of 90 is the only source of padding here, because the status
        // bar is hidden.
        WindowInsets insets = statusBar(false)
            .setDisplayCutout(new DisplayCutout(
                Insets.of(0, 90, 0, 0), null, new Rect(40, 0, 60, 90), null, null))
            .build();

        ShadowBuild.setBrand("realme");
        ShadowBuild.setModel("RMX6688");
        // This brand and model pair gets the cutout's 90 as padding.
        assertEquals(90, dispatch(activity, insets).getPaddingTop());
        ShadowBuild.setModel("GT7 Pro");
        // A model string that does not match gives 0 even under the same brand.
        assertEquals(0, dispatch(activity, insets).getPaddingTop());
        ShadowBuild.setModel("realme GT 7");
        assertEquals(90, dispatch(activity, insets).getPaddingTop());
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        // With a different brand and manufacturer, a hidden bar yields no padding despite the
        // cutout.
        assertEquals(0, dispatch(activity, insets).getPaddingTop());
    }
}
