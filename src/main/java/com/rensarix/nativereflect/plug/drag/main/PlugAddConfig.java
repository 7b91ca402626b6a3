/*
 * Shows a full-screen overlay where the user types a description and saves the current key mapping
 * as a new configuration for the package reported by PlugManager. initview inflates the layout and
 * posts a runnable that widens the inner frame to six-sevenths of the screen width once layout has
 * run. Pressing save serializes the key map held by the application's key bean manager and inserts
 * it through DBUtils. On a positive row id the new row becomes the active config and its id is
 * remembered for the package. Toasts and removal of the overlay are posted to a main-looper
 * handler, so UI work runs there whichever thread delivers the database callback.
 */
package com.rensarix.nativereflect.plug.drag.main;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.db.DBUtils;
import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.nativereflect.db.inf.IDBCallback;
import com.rensarix.nativereflect.plug.PlugManager;
import com.rensarix.nativereflect.plug.WindowToast;
import com.rensarix.nativereflect.utils.GsonUtils;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;
import com.rensarix.sdk.util.HSUtils;

public class PlugAddConfig extends FrameLayout implements View.OnClickListener {
    public static final String TAG = PlugAddConfig.class.getName();
    private View mLayout;
    private TextView mCancelBt;
    private EditText mDetailTv;
    private TextView mSaveBt;
    private View mFrame;
    private Handler mMainHandler;
    private PlugManager plugManager;

    public PlugAddConfig(Context context, PlugManager plugManager) {
        super(context);
        this.setTag(TAG);
        // Handler on the main looper; the insert callback uses it to get back to the UI thread for
        // toasts and removal.
        mMainHandler = new Handler(context.getMainLooper());
        this.plugManager = plugManager;
        initview();
    }

    private void initview() {
        mLayout = LayoutInflater.from(getContext()).inflate(R.layout.plug_addconfig, null);
        mDetailTv = mLayout.findViewById(R.id.detail);
        mSaveBt = mLayout.findViewById(R.id.save);
        mCancelBt = mLayout.findViewById(R.id.cancle);
        mFrame = mLayout.findViewById(R.id.layout);
        mSaveBt.setOnClickListener(this);
        mCancelBt.setOnClickListener(this);
        addView(mLayout);
        // Posted so it runs after mLayout is attached and laid out, when mFrame already carries
        // the RelativeLayout params from the inflated XML; the cast requires mFrame's parent to be
        // a RelativeLayout.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                int screenwidth = SharePerfenceUtils.getInstance().getIntValue("screenwidth");
                // A stored width of 0 is treated as not saved, so the width is read from the
                // device instead.
                if (screenwidth == 0) {
                    int[] screenSize = HSUtils.getScreenSize(getContext());
                    screenwidth = screenSize[0];
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFrame.getLayoutParams();
                // Integer arithmetic: a width of 2100 gives 2100 * 6 / 7 = 1800, and 1000 gives
                // 857 because the division truncates.
                layoutParams.width = screenwidth * 6 / 7;
                mFrame.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Builds new window parameters on every call instead of returning the params the view was
     * given; the overlay window type depends on API level, with TYPE_APPLICATION_OVERLAY from
     * Android O onward.
     */
    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params;
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Rotation is reported in degrees
        if (HSTouchMapKeyUtils.getScreenRotation() == 90 ||
                HSTouchMapKeyUtils.getScreenRotation() == 270) {
            // In landscape (90 or 270) the status and navigation bars are hidden as well; in other
            // rotations only the immersive flag is set.
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        params.gravity = Gravity.CENTER;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.RGBA_8888;
        return params;
    }

    @Override
    public void onClick(View v) {
        if (mSaveBt == v) {
            // An empty description only shows a hint; nothing is written to the database.
            if (TextUtils.isEmpty(mDetailTv.getText())) {
                WindowToast.show(getContext(), getContext().getString(R.string.config_empty_tips),plugManager);
                return;
            }
            String detail = mDetailTv.getText().toString();
            String config = GsonUtils.toConfig(MyApplication.getApplication().getHsKeyBeanManager().getDefineKeyMap());
            String name = plugManager.getPkgName();
            // -1 is a placeholder id before insertion; the id assigned by the database comes back
            // in the callback.
            KeyConfig keyConfig = new KeyConfig(-1, name, detail,
                    config);
            DBUtils.getInstance().insert(keyConfig, new IDBCallback() {
                @Override
                public void callback(boolean result, long id) {

                    // Only a true result with a positive id counts as saved; any other outcome
                    // shows the save_repeat message and leaves the overlay open.
                    if (result && id > 0) {
                        // Rebuilt with the real id so the active config and the per-package
                        // preference both refer to the inserted row.
                        KeyConfig keyConfig = new KeyConfig(id, name, detail,
                                config);
                        MyApplication.getApplication().getHsKeyBeanManager().setConfig(keyConfig);
                        SharePerfenceUtils.getInstance().putAppConfig(name, id);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WindowToast.show(getContext(), getContext().getString(R.string.save_success),plugManager);
                                plugManager.removeView(PlugAddConfig.this);
                            }
                        });
                    } else {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WindowToast.show(getContext(), getContext().getString(R.string.save_repeat),plugManager);
                            }
                        });
                    }
                }
            });
        } else if (mCancelBt == v) {
            // Cancel closes the overlay without touching the database.
            plugManager.removeView(this);
        }
    }

}
