/*
 * Shows a short text message in an overlay window and removes it after 2500 ms. show builds a
 * single instance, adds it through the given PlugManager and posts a delayed hide on the main
 * looper. The static toast field blocks further messages until that timer clears it. The text is
 * bound to a TextView once, in the constructor.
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
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ScreenUtils;
import com.rensarix.nativereflect.R;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;

public class WindowToast extends FrameLayout {

    private static final String TAG = "com.rensarix.nativereflect.plug.WindowToast";

    private static WindowToast toast;

    /**
     * While a toast is showing, new calls are dropped rather than queued, and their message is
     * lost. Unlike WindowAnim, the view is created and added on the calling thread; only the
     * removal is posted to the main looper.
     */
    public static void show(Context context, String msg, PlugManager plugManager) {
        if (toast == null) {
            toast = new WindowToast(context, msg, plugManager);
            plugManager.addView(toast, toast.getLayoutParams());
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Acts on the instance referenced when the timer fires. That is the one
                    // created in show, because toast is assigned only while it is null and is
                    // cleared only here.
                    toast.hide();
                    toast = null;
                }
            },2500);
        }
    }

    private View mLayout;
    private String msg;
    private PlugManager plugManager;

    /**
     * Private, so instances come only from show, which keeps the single-instance rule.
     */
    private WindowToast(@NonNull Context context, String msg, PlugManager plugManager) {
        super(context);
        this.plugManager = plugManager;
        this.msg = msg;
        mLayout = LayoutInflater.from(context).inflate(R.layout.windowtoast, null);
        addView(mLayout);
        TextView toastTv = mLayout.findViewById(R.id.toasttext);
        toastTv.setText(msg);
    }

    public void hide() {
        plugManager.removeView(this);
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        if (HSTouchMapKeyUtils.getScreenRotation() == 90 || HSTouchMapKeyUtils.getScreenRotation() == 270) {
            mLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            mLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        // With TOP gravity, y pushes the window down from the top edge. On a 2000px-high screen y
        // = 2000 * 3 / 4 = 1500, so the wrap-content window sits in the lower quarter.
        mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mLayoutParams.y = ScreenUtils.getScreenHeight() * 3 / 4;
        mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 窗口外的触摸事件交给下层窗口处理
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        return mLayoutParams;
    }
}
