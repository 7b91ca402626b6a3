/*
 * Shows a one-time full-screen overlay with an image that Glide loads from a resource id; tapping
 * the image dismisses it. show reads a shared-preferences flag keyed by TAG and sets it, then
 * creates the view on the main thread and passes it with its window parameters to the PlugManager.
 * The static anim field keeps at most one live instance, and the click handler removes the view
 * and clears that field.
 */
package com.rensarix.nativereflect.plug;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;

public class WindowAnim extends FrameLayout {
    public static String TAG = "com.rensarix.nativereflect.plug.WindowAnim";

    private PlugManager plugManager;

    private View mLayout;

    private static WindowAnim anim;

    /**
     * The flag is written before the posted runnable runs, so the overlay is not offered again
     * even if adding it later fails.
     */
    public static void show(Context context, PlugManager plugManager, int resid) {
        if (!SharePerfenceUtils.getInstance().getConfig(TAG)) {
            SharePerfenceUtils.getInstance().putConfig(TAG, true);
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the main-thread runnable, so two queued show calls cannot
                    // both create an instance.
                    if (anim == null) {
                        anim = new WindowAnim(context, plugManager, resid);
                        plugManager.addView(anim, anim.getLayoutParams());
                    }
                }
            });
        }
    }

    public void hide() {
        plugManager.removeView(this);
    }

    public WindowAnim(Context context, PlugManager plugManager, int resid) {
        super(context);
        this.plugManager = plugManager;
        mLayout = LayoutInflater.from(context).inflate(R.layout.windowanim, null);
        addView(mLayout);
        ImageView imageView = mLayout.findViewById(R.id.imageview);
        // Deferred with post, so the load starts on a later pass of the view's message queue and
        // not inside the constructor.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(WindowAnim.this).load(resid).into(imageView);
            }
        });
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is removed before the static reference is cleared, so a later show can
                // only build a fresh instance once this one has left the window.
                hide();
                anim = null;
            }
        });
    }

    /**
     * Builds new window parameters on each call instead of returning the ones the view is attached
     * with. The overlay type depends on the API level: TYPE_APPLICATION_OVERLAY from Android O,
     * TYPE_PHONE before that.
     */
    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // At a rotation of 90 or 270 the navigation and status bars are hidden as well; any other
        // rotation only requests immersive mode.
        if (HSTouchMapKeyUtils.getScreenRotation() == 90 || HSTouchMapKeyUtils.getScreenRotation() == 270) {
            mLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            mLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Width and height are set to MATCH_PARENT here, so the WRAP_CONTENT values passed to the
        // constructor have no effect.
        mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // 窗口外的触摸事件交给下层窗口处理
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        return mLayoutParams;
    }
}
