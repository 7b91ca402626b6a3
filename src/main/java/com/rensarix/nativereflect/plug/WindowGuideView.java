/*
 * Shows a one-time guide overlay over a half-transparent dark background. It places a
 * caller-supplied drawable at one of two preset positions, next to a matching hint image. show
 * checks and sets a shared-preferences flag under the caller's key, so each key shows its guide
 * once, and adds the view through the application's PlugManager. The static guideview field holds
 * the current instance, and hide removes the view and clears that field. The sizes for each
 * position are applied in a runnable posted from initview.
 */
package com.rensarix.nativereflect.plug;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.ScreenUtils;
import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;

public class WindowGuideView extends RelativeLayout {

    private static final String TAG = "com.rensarix.nativereflect.plug.WindowGuideView";

    private static WindowGuideView guideview;

    //key = cache key
    public static void show(Context context, Drawable d, int position, String key) {
        if (!SharePerfenceUtils.getInstance().getConfig(key)) {
            SharePerfenceUtils.getInstance().putConfig(key, true);
            if (guideview == null) {
                guideview = new WindowGuideView(context, d, position);
            }
            PlugManager plugManager = MyApplication.getApplication().getPlugManager();
            plugManager.addView(guideview, guideview.getLayoutParams());
        }
    }

    private View mLayout;
    private ImageView mGuideText;
    private Drawable mGuideDrawable;
    private ImageView mGuideImage;
    private String msg;
    private View mGuideFrame;

    /**
     * Chooses the layout preset. Values 0 and 1 apply the sizes set in initview; any other value
     * leaves the inflated sizes as they are.
     */
    private int position;

    public WindowGuideView(Context context, Drawable d, int position) {
        super(context);
        mGuideDrawable = d;
        this.position = position;
        initview();
    }

    private void initview() {
        mLayout = LayoutInflater.from(getContext()).inflate(R.layout.windowguide, null);
        mGuideText = mLayout.findViewById(R.id.guide_text);
        addView(mLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // An ARGB colour, black at half opacity, which dims the screen behind the guide.
        setBackgroundColor(Color.parseColor("#80000000"));
        mGuideImage = mLayout.findViewById(R.id.guide);
        // The click listener is set only on the highlighted image, so it is the only view here
        // that dismisses the guide.
        mGuideImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        mGuideImage.setBackground(mGuideDrawable);
        mGuideFrame = mLayout.findViewById(R.id.guide_frame);
        // Position 0 gives a 40dp square image inset 40dp from the top and left, a 70dp square
        // frame and the click_flot hint 100dp wide. Position 1 gives an 80x40dp image inset 10dp,
        // a 90x50dp frame and a hint 120dp wide. In both cases the frame is larger than the image:
        // 30dp larger in each direction for position 0, and 10dp for position 1.
        mGuideImage.post(new Runnable() {
            @Override
            public void run() {
                if (position == 0) {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mGuideImage.getLayoutParams();
                    lp.leftMargin = Utils.dp2px(40);
                    lp.topMargin = Utils.dp2px(40);
                    lp.width = Utils.dp2px(40);
                    lp.height = Utils.dp2px(40);
                    mGuideImage.setLayoutParams(lp);
                    ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) mGuideFrame.getLayoutParams();
                    lp2.width = Utils.dp2px(70);
                    lp2.height = Utils.dp2px(70);
                    mGuideFrame.setLayoutParams(lp2);
                    mGuideText.setImageResource(R.drawable.click_flot);
                    mGuideText.getLayoutParams().width = Utils.dp2px(100);
                }
                if (position == 1) {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mGuideImage.getLayoutParams();
                    lp.leftMargin = Utils.dp2px(10);
                    lp.topMargin = Utils.dp2px(10);
                    lp.width = Utils.dp2px(80);
                    lp.height = Utils.dp2px(40);
                    mGuideImage.setLayoutParams(lp);
                    ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) mGuideFrame.getLayoutParams();
                    lp2.width = Utils.dp2px(90);
                    lp2.height = Utils.dp2px(50);
                    mGuideFrame.setLayoutParams(lp2);
                    mGuideText.setImageResource(R.drawable.import_maxro_tips);
                    mGuideText.getLayoutParams().width = Utils.dp2px(120);
                }
            }
        });
    }

    /**
     * Clearing the static reference lets the next show with an unseen key build a new view.
     */
    private void hide() {
        MyApplication.getApplication().getPlugManager().removeView(this);
        guideview = null;
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        // FILL_PARENT is the deprecated alias of MATCH_PARENT, and both sizes are set again below.
        final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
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
        mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // With BOTTOM gravity, y is measured from the bottom edge. Multiplying before dividing
        // keeps the integer result exact where possible: a 2400px-high screen gives 2400 * 3 / 4 =
        // 1800.
        mLayoutParams.y = ScreenUtils.getScreenHeight() * 3 / 4;
        mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // 窗口外的触摸事件交给下层窗口处理
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        return mLayoutParams;
    }
}
