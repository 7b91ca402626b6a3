/*
 * Full-screen test screen for the device's key mapping, shown with the application's floating
 * overlay. On resume, if no key mappings are defined, it adds default entries for key codes 5 to
 * 8, each built by getKeybean at the code's centre point, and shows the overlay again. init
 * records the action view's screen position once layout is done and sizes the flag image from the
 * display. The action view's touch listener consumes nothing, so the view's own touch handling
 * still receives every event.
 */
package com.rensarix.nativereflect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.KeyBean;
import com.rensarix.nativereflect.utils.ScreenUtils;
import com.rensarix.nativereflect.widget.DeviceTestShowPointView;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;
import com.umeng.analytics.MobclickAgent;

public class DeviceTestActivity extends Activity implements View.OnClickListener {
    private View mBackView;
    private DeviceTestShowPointView actionView;

    /**
     * Filled with the action view's on-screen x and y by the post in init. Until that runs, both
     * entries are 0.
     */
    private int[] location = new int[2];
    private ImageView mFlag;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, DeviceTestActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setFullScreen(this,true,false);
        MyApplication.getApplication().showFloat();
        setContentView(R.layout.activity_devicetest);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // with no keys mapped yet, map key codes 5 to 8 to their default centre points
        if (MyApplication.getApplication()!= null && MyApplication.getApplication().getHsKeyBeanManager().getDefineKeyMap().isEmpty()){
            MyApplication.getApplication().getHsKeyBeanManager().addKeyMap(5,getKeybean(5));
            MyApplication.getApplication().getHsKeyBeanManager().addKeyMap(6,getKeybean(6));
            MyApplication.getApplication().getHsKeyBeanManager().addKeyMap(7,getKeybean(7));
            MyApplication.getApplication().getHsKeyBeanManager().addKeyMap(8,getKeybean(8));
            MyApplication.getApplication().showFloat();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void init() {
        mBackView = findViewById(R.id.back);
        actionView = (DeviceTestShowPointView) findViewById(R.id.actionview);
        mFlag = (ImageView) findViewById(R.id.flag);
        mBackView.setOnClickListener(this);
        // Posting defers the call until the view is attached and laid out, so getLocationOnScreen
        // returns real coordinates instead of zeros.
        actionView.post(new Runnable() {
            @Override
            public void run() {
                actionView.getLocationOnScreen(location);
            }
        });
        actionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the view's own onTouchEvent
                // still receives it.
                return false;
            }
        });
        mFlag.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFlag.getLayoutParams();
                // In both orientations the width becomes three quarters of the display's shorter
                // side. On a 1080x2340 screen, portrait uses widthPixels 1080 and landscape uses
                // heightPixels 1080, giving 810 pixels either way.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                    layoutParams.width = getResources().getDisplayMetrics().heightPixels * 3 / 4;
                } else {
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
                }
                mFlag.setLayoutParams(layoutParams);
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v == mBackView) {
            onBackPressed();

        }
    }

    /**
     * Builds a mapping entry for one key code with key index 0, no delay, key type 0, no repeat
     * fire and zero degrees.
     */
    private KeyBean getKeybean(int keyCode) {
        //定义实体类
        KeyBean keyBean  = new KeyBean();
        keyBean.getHsKeyData().setKeyIndex(0);
        keyBean.getHsKeyData().setKeyCode(keyCode);
        //延迟
        keyBean.getHsKeyData().setKeyDelayTime(0);
        //按键
        keyBean.getHsKeyData().setKeyType(0);
        //像素位置
        PointF pointF =HSTouchMapKeyUtils.getCentrePoint(keyCode);

        // PointF.set copies the x and y values, so the bean keeps its own point rather than
        // sharing the returned object.
        keyBean.getHsKeyData().getPoint().set(pointF);
        //是否连发
        keyBean.getHsKeyData().setPressGun(false);
        //连发时间
        keyBean.getHsKeyData().setPressGunDegree(0);
        //多击间隔
        keyBean.getHsKeyData().setMultClickDegree(0);
        return keyBean;
    }

}
