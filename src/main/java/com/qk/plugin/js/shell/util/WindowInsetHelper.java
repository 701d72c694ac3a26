/*
 * Puts an activity window into fullscreen immersive mode, lets it draw into the short-edge cutout,
 * and pads the top of the content so it does not sit under the status bar or notch. hideSystemBars
 * and applyShortEdgesCutout only change window flags. attach installs an insets listener and also
 * posts a one-off pass; both compute a reserved top and write it as top padding on the content's
 * first child. The reserved top is the largest of several overlap estimates, with a cutout-based
 * fallback for one device family. onHostResume re-applies the bar flags and requests a fresh
 * insets dispatch, which reaches the listener installed by attach.
 */
package com.qk.plugin.js.shell.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Handles window insets:
 * - hide status and navigation bars (immersive)
 * - allow drawing into short-edge cutout
 * - apply safe top padding on notch devices (especially Realme/OEM quirks)
 */
public final class WindowInsetHelper {

    private static final String TAG = "jsShell.insets";

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private WindowInsetHelper() {
    }

    /**
     * Hides status and navigation bars in fullscreen immersive mode; on R and above
     * the bars can be revealed transiently by swiping.
     */
    public static void hideSystemBars(Window window) {
        if (window == null) {
            return;
        }

        View decor = window.getDecorView();
        // Below KitKat, LOW_PROFILE takes the place of IMMERSIVE_STICKY; the layout and hide flags
        // are the same in both branches.
        int vis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decor.setSystemUiVisibility(vis);

        // On R and above the bars are also hidden through the insets controller, in addition to
        // the legacy flags set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Allow content to draw into short-edge cutout area.
     */
    public static void applyShortEdgesCutout(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        // The attributes are read, changed and written back, because the new cutout mode only
        // takes effect once setAttributes is called.
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attrs);
    }

    /**
     * Attach top safe inset padding to the content container.
     */
    public static void attach(Activity activity) {
        if (activity == null) {
            return;
        }

        View decor = activity.getWindow().getDecorView();
        View content = activity.findViewById(android.R.id.content);
        // Without a content container there is nothing to pad, so no listener is installed.
        if (content == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // The listener runs on every insets dispatch and returns the insets unconsumed, so
            // child views still receive them.
            decor.setOnApplyWindowInsetsListener((v, insets) -> {
                applySafeTopIfOverlapping(activity, content, insets);
                return insets;
            });
            decor.requestApplyInsets();
        }

        // Posted so it runs after layout, when getLocationOnScreen reports the real position. This
        // pass also covers versions before KITKAT_WATCH, which get no listener. Before M,
        // getRootWindowInsets is unavailable, so the insets are null and only the display-frame
        // offset counts.
        content.post(() -> {
            WindowInsets insets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? content.getRootWindowInsets()
                : null;
            applySafeTopIfOverlapping(activity, content, insets);
        });
    }

    /**
     * Re-applies system bar flags and requests insets again when the host activity resumes.
     */
    public static void onHostResume(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }

        hideSystemBars(activity.getWindow());
        View decor = activity.getWindow().getDecorView();
        // The requested dispatch reaches the listener only if attach was called earlier for this
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            decor.requestApplyInsets();
        }
    }

    private static void applySafeTopIfOverlapping(
        Activity activity,
        View content,
        WindowInsets insets
    ) {
        View target = content;
        // Padding goes on the first child of the content container when there is one, and
        // otherwise on the container itself.
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            target = ((ViewGroup) content).getChildAt(0);
        }

        int targetTop = computeReservedTop(activity, content, insets);

        // Padding is written only when it changes, so repeated dispatches with the same value
        // cause no relayout and no log line. Left, right and bottom padding are kept as they are.
        if (target.getPaddingTop() != targetTop) {
            target.setPadding(
                target.getPaddingLeft(),
                targetTop,
                target.getPaddingRight(),
                target.getPaddingBottom()
            );
            Log.d(
                TAG,
                "safe top padding="
                    + targetTop
                    + " brand="
                    + Build.BRAND
                    + " model="
                    + Build.MODEL
                    + " sdk="
                    + Build.VERSION.SDK_INT
            );
        }
    }

    private static int computeReservedTop(
        Activity activity,
        View content,
        WindowInsets insets
    ) {
        // Zero means no overlap was found; each check below can only raise it.
        int maxTop = 0;

        // Offset between the visible display frame and the content view's position on screen.
        Rect displayFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        int[] location = new int[2];
        content.getLocationOnScreen(location);
        // Example: a visible frame top of 80 with the content at screen y 0 gives frameTop 80, so
        // 80 px of padding. With the content already at y 80, the offset is 0 and no padding is
        // added.
        int frameTop = displayFrame.top - location[1];
        if (frameTop > 0) {
            maxTop = Math.max(maxTop, frameTop);
        }

        if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean statusVisible = insets.isVisible(WindowInsets.Type.statusBars());
            int statusTop = insets.getInsets(WindowInsets.Type.statusBars()).top;
            // The test location[1] <= 1 allows one pixel of slack when checking that the content
            // starts at the top of the screen.
            if (statusVisible && statusTop > 0 && location[1] <= 1) {
                // content starts at the very top of the screen, under the visible status bar
                maxTop = Math.max(maxTop, statusTop);
            }
        } else if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // This is the path for KITKAT_WATCH up to Q, which reads the older system-window
            // inset.
            int legacyTop = insets.getSystemWindowInsetTop();
            // Only use the legacy system-window top when the display frame offset shows an overlap.
            if (legacyTop > 0 && frameTop > 0) {
                maxTop = Math.max(maxTop, legacyTop);
            }
        }

        // This device-specific fallback applies only when every check above found nothing and the
        // content is at the screen top. In that case the cutout's safe top inset replaces zero.
        if (maxTop == 0 && isRealmeGt7Family() && location[1] <= 1) {
            int cutoutSafeTop = getCutoutSafeTop(insets);
            if (cutoutSafeTop > 0) {
                return cutoutSafeTop;
            }
        }

        return maxTop;
    }

    private static int getCutoutSafeTop(WindowInsets insets) {
        // Cutout data needs P or later; null insets, an older version or an absent cutout all give
        // 0.
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        DisplayCutout cutout = insets.getDisplayCutout();
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }

    private static boolean isRealmeGt7Family() {
        // Brand and manufacturer are null-guarded and lowercased, and a match in either one is
        // enough.
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        if (!brand.contains("realme") && !manufacturer.contains("realme")) {
            return false;
        }

        // Because && binds tighter than ||, the PRO exclusion applies only to the name match. A
        // model containing either listed code passes even if it also contains PRO, while a name
        // match that contains PRO fails.
        String model = Build.MODEL != null ? Build.MODEL.toUpperCase() : "";
        // GT7 family only, excluding Pro models.
        return model.contains("RMX6688")
            || model.contains("RMX6689")
            || (model.contains("GT7") || model.contains("GT 7")) && !model.contains("PRO");
    }
}
