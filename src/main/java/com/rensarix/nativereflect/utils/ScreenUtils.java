package com.rensarix.nativereflect.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window modes of the app's own screens.
 */
public class ScreenUtils {

    /**
     * Shows the activity over the whole screen: fullScreen hides the status bar, hideNavigation
     * also hides the navigation bar (it comes back for a while on a swipe from the edge).
     */
    public static void setFullScreen(Activity activity, boolean fullScreen, boolean hideNavigation) {
        Window window = activity.getWindow();
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (hideNavigation) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        decorView.setSystemUiVisibility(flags);
    }
}
