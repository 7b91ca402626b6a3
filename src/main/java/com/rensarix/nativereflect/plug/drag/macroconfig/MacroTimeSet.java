/*
 * A full-screen overlay view that edits two macro timings held by KeyAttrSettingHelp, the time and
 * the action time. Each timing has a seek bar, add and reduce buttons and a text label. Every
 * control writes to the helper first and then repaints the label and bar from the helper's
 * getters, so the helper decides the steps and limits. The plug manager adds this view as a window
 * using getLayoutParams and removes it on cancel or confirm. Cancel first puts back the time read
 * when the data was loaded, and update reloads all values and takes a new snapshot for cancel.
 */
package com.rensarix.nativereflect.plug.drag.macroconfig;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.PlugManager;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;

public class MacroTimeSet extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

    public static final String TAG = MacroTimeSet.class.getName();
    private View mLayout;
    private SeekBar mTimeBar;
    private TextView mTimeTv;
    private View mTimeReduce;
    private View mTimeAdd;
    private View mShowView;
    private Button mCancelBt;
    private Button mSureBt;
    private PlugManager plugManager;
    private KeyAttrSettingHelp keyAttrSettingHelp;
    /**
     * Time of the last ACTION_DOWN seen by onTouch, the base for the move check.
     */
    private long startTime = 0;
    private View mActionTimeReduce;
    private View mActionTimeAdd;
    private SeekBar mActionTimeBar;
    private TextView mActionTimeTv;
    /**
     * Value of getTime taken in initdata; cancel writes it back.
     */
    private long oldTime;

    public MacroTimeSet(Context context, PlugManager plugManager, KeyAttrSettingHelp keyAttrSettingHelp) {
        super(context);
        this.plugManager = plugManager;
        this.keyAttrSettingHelp = keyAttrSettingHelp;
        initview();
        initdata();
    }

    private void initview() {
        mLayout = LayoutInflater.from(getContext()).inflate(R.layout.plug_key_macro_time, null);
        mTimeReduce = mLayout.findViewById(R.id.time_reduce);
        mTimeAdd = mLayout.findViewById(R.id.time_add);
        mTimeBar = mLayout.findViewById(R.id.macro_time_bar);
        mTimeTv = mLayout.findViewById(R.id.time_number);
        mCancelBt = mLayout.findViewById(R.id.cancel);
        mSureBt = mLayout.findViewById(R.id.sure);
        mShowView = mLayout.findViewById(R.id.showview);
        mActionTimeAdd = mLayout.findViewById(R.id.action_time_add);
        mActionTimeReduce = mLayout.findViewById(R.id.action_time_reduce);
        mActionTimeBar = mLayout.findViewById(R.id.action_macro_time_bar);
        mActionTimeTv = mLayout.findViewById(R.id.action_time_number);
        mCancelBt.setOnClickListener(this);
        mSureBt.setOnClickListener(this);
        mTimeAdd.setOnClickListener(this);
        mTimeReduce.setOnClickListener(this);
        mActionTimeAdd.setOnClickListener(this);
        mActionTimeReduce.setOnClickListener(this);

        // SeekBar handles the event first, so the progress read is the bar's position after the
        // event, the last one included. The listener returns what SeekBar returned.
        mTimeBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = v.onTouchEvent(event);
                keyAttrSettingHelp.setProgressTime(mTimeBar.getProgress());
                mTimeTv.setText(keyAttrSettingHelp.getTimeStr());
                return handled;
            }
        });
        mActionTimeBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same pattern as the time bar, applied to the action time.
                boolean handled = v.onTouchEvent(event);
                keyAttrSettingHelp.setActionProgressTime(mActionTimeBar.getProgress());
                mActionTimeTv.setText(keyAttrSettingHelp.getActionTimeStr());
                return handled;
            }
        });
        this.addView(mLayout);
        // The width is set after layout, once the view has layout params from its parent.
        mShowView.post(new Runnable() {
            @Override
            public void run() {
                // This value is compared with Surface.ROTATION_ constants, while getLayoutParams
                // compares the HSTouchMapKeyUtils rotation with 90 and 270.
                int orientation = plugManager.getScreenRotation();
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // The cast requires mShowView's parent in the inflated layout to be a
                // RelativeLayout, otherwise it throws ClassCastException.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mShowView.getLayoutParams();
                if (Surface.ROTATION_90 == orientation || Surface.ROTATION_270 == orientation) {
                    // At 90 or 270 the panel takes the screen height minus 40 dp; for example,
                    // heightPixels of 1080 and a dp2px(40) of 120 give 960.
                    layoutParams.width = screenHeight - Utils.dp2px(40);
                } else {
                    layoutParams.width = screenWidth - Utils.dp2px(40);
                }
                mShowView.setLayoutParams(layoutParams);
            }
        });

    }

    private void initdata() {
        // The snapshot is taken here, so every update call moves the point that cancel returns to.
        oldTime = keyAttrSettingHelp.getTime();
        mTimeTv.setText(keyAttrSettingHelp.getTimeStr());
        // The bars save only through their touch listeners, so setting progress from code here
        // does not write back to the helper.
        mTimeBar.setProgress(keyAttrSettingHelp.getProgress());
        mActionTimeTv.setText(keyAttrSettingHelp.getActionTimeStr());
        mActionTimeBar.setProgress(keyAttrSettingHelp.getActionProgress());
    }

    public void update() {
        initdata();
    }

    public WindowManager.LayoutParams getLayoutParams(int layoutFlag) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // TYPE_APPLICATION_OVERLAY is the overlay type required from Android 8.0 (API 26) on;
        // older versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Rotation is compared in degrees here; at 90 or 270 the status and navigation bars are
        // hidden as well, otherwise only immersive mode is requested.
        if ((HSTouchMapKeyUtils.getScreenRotation() == 90) || HSTouchMapKeyUtils.getScreenRotation() == 270) {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        // Not touch-modal: touches outside this window's bounds go to the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.format = PixelFormat.RGBA_8888;
        return layoutParams;
    }


    @Override
    public void onClick(View v) {
        // Cancel restores only the time; action time changes made in this window stay in the
        // helper.
        if (mCancelBt == v) {
            keyAttrSettingHelp.setTime(oldTime);
            plugManager.removeView(MacroTimeSet.this);
        }
        // Confirm only closes the window; the values are already in the helper.
        if (mSureBt == v) {
            plugManager.removeView(MacroTimeSet.this);
        }

        // These checks are separate ifs, not else-ifs; a view matches at most one of them.
        if (mTimeAdd == v) {
            keyAttrSettingHelp.addTime();
            mTimeTv.setText(keyAttrSettingHelp.getTimeStr());
            // The bar is set from the helper's progress after the step, so it follows any limit
            // the helper applies.
            mTimeBar.setProgress(keyAttrSettingHelp.getProgress());
        }
        if (mTimeReduce == v) {
            keyAttrSettingHelp.reduceTime();
            mTimeTv.setText(keyAttrSettingHelp.getTimeStr());
            mTimeBar.setProgress(keyAttrSettingHelp.getProgress());
        }

        if (mActionTimeAdd == v) {
            keyAttrSettingHelp.addActionTime();
            mActionTimeTv.setText(keyAttrSettingHelp.getActionTimeStr());
            mActionTimeBar.setProgress(keyAttrSettingHelp.getActionProgress());
        }
        if (mActionTimeReduce == v) {
            keyAttrSettingHelp.reduceActionTime();
            mActionTimeTv.setText(keyAttrSettingHelp.getActionTimeStr());
            mActionTimeBar.setProgress(keyAttrSettingHelp.getActionProgress());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is compared without masking, so pointer actions carrying an index fall to
        // default and return false.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // currentThreadTimeMillis counts how long this thread has been running, not
                // wall-clock time.
                startTime = SystemClock.currentThreadTimeMillis();
                // Down applies one step at once, the same as a click on that button.
                if (v == mTimeReduce || v == mTimeAdd) {
                    if (v == mTimeReduce) {
                        keyAttrSettingHelp.reduceTime();
                    } else if (v == mTimeAdd) {
                        keyAttrSettingHelp.addTime();
                    }
                    mTimeTv.setText(keyAttrSettingHelp.getTimeStr());
                    mTimeBar.setProgress(keyAttrSettingHelp.getProgress());
                }

                if (v == mActionTimeAdd || v == mActionTimeReduce) {
                    if (v == mActionTimeReduce) {
                        keyAttrSettingHelp.reduceActionTime();
                    } else if (v == mActionTimeAdd) {
                        keyAttrSettingHelp.addActionTime();
                    }
                    mActionTimeTv.setText(keyAttrSettingHelp.getActionTimeStr());
                    mActionTimeBar.setProgress(keyAttrSettingHelp.getActionProgress());
                }

                break;

            // Up is consumed but changes nothing.
            case MotionEvent.ACTION_UP:


                break;

            case MotionEvent.ACTION_MOVE:
                long currentTime = SystemClock.currentThreadTimeMillis();

                // Each move event repeats the step while the elapsed value is above 0 and below
                // 500 ms: 200 gives 200 / 500 = 0 and steps, 600 gives 1 and does not, and 0 does
                // nothing.
                if (0 < (currentTime - startTime)) {
                    if ((currentTime - startTime) / 500 == 0) {
                        if (v == mTimeReduce || v == mTimeAdd) {
                            if (v == mTimeReduce) {
                                keyAttrSettingHelp.reduceTime();
                            } else if (v == mTimeAdd) {
                                keyAttrSettingHelp.addTime();
                            }
                            mTimeTv.setText(keyAttrSettingHelp.getTimeStr());
                            mTimeBar.setProgress(keyAttrSettingHelp.getProgress());
                        }

                        if (v == mActionTimeReduce || v == mActionTimeAdd) {
                            if (v == mActionTimeReduce) {
                                keyAttrSettingHelp.reduceActionTime();
                            } else if (v == mActionTimeAdd) {
                                keyAttrSettingHelp.addActionTime();
                            }
                            mActionTimeTv.setText(keyAttrSettingHelp.getActionTimeStr());
                            mActionTimeBar.setProgress(keyAttrSettingHelp.getActionProgress());
                        }

                    }

                }

                break;

            default:
                // Other actions, such as cancel, are not consumed.
                return false;
        }

        // Returning true on down keeps the later move and up events coming to this listener.
        return true;
    }
}
