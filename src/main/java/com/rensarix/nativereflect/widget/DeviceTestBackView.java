/*
 * Prepares a full-screen grid view. At construction it gets the window manager, builds a 2px teal
 * stroke paint and a rect, reads the screen size in pixels, and picks row and column counts from
 * the current display rotation. Every constructor ends in initview, so this setup holds however
 * the view is created or inflated.
 */
package com.rensarix.nativereflect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

public class DeviceTestBackView extends View {
    private WindowManager manager;
    private Paint mPaint;
    private Rect rect;
    /**
     * Defaults to 20 rows by 12 columns, the portrait layout; initview may swap these.
     */
    private int row = 20;
    private int col = 12;

    private int width;
    private int height;
    public DeviceTestBackView(Context context) {
        super(context);
        initview();
    }

    public DeviceTestBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initview();
    }

    public DeviceTestBackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initview();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DeviceTestBackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initview();
    }

    private void initview() {
        manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Clears the skip-drawing flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
        rect = new Rect();
        mPaint = new Paint();
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.parseColor("#159a95"));
        mPaint.setStyle(Paint.Style.STROKE);
        // Both sizes are read once, here, from display metrics and are not refreshed later.
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        int rotation = manager.getDefaultDisplay().getRotation();
        // In landscape (90 or 270 degrees) the counts swap to 12 rows by 20 columns, so the longer
        // screen side still gets 20 cells.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            row = 12;
            col = 20;
        } else {
            row = 20;
            col = 12;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }
}
