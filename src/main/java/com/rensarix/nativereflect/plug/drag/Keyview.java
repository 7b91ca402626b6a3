/*
 * Draws one key of the key map as a draggable 40 dp square and keeps the key's point in step with
 * it. The constructor turns the stored point into screen position with toScreen, and every drag is
 * turned back with toPoint and written straight into the shared HSBaseKeyBean. The two conversions
 * are inverses for each rotation, so a key dropped and redrawn lands where it was. A touch counts
 * as a drag only after it leaves the system touch slop; otherwise lifting the finger opens a new
 * PlugKeyAttbConfig window on plugManager.
 */
package com.rensarix.nativereflect.plug.drag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.PlugManager;
import com.rensarix.nativereflect.plug.drag.main.PlugKeyAttbConfig;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.bean.HSBaseKeyBean;

/**
 * One mapped key on the editor, centred on its point. Dragging it moves the point; a tap opens the
 * key's attributes. The point is in the screen's natural (rotation 0) coordinates, as the touch
 * driver takes them, so it is turned to the current rotation to be drawn.
 */
public class Keyview extends TextView {

    /**
     * Supplies the current screen rotation for both conversions and hosts the attribute window a
     * tap opens.
     */
    private PlugManager plugManager;
    /**
     * moveTo writes the new point into this bean itself, so a drag changes the key map's own data.
     */
    private HSBaseKeyBean mKeydata;
    /**
     * Side of the square in pixels; half of it is the offset that centres the view on the key's
     * point.
     */
    private int mSize;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Latches true once the finger has left the slop, and is cleared again on each ACTION_DOWN.
     */
    private boolean mMoved;

    public Keyview(Context context, PlugManager plugManager, HSBaseKeyBean keydata) {
        super(context);
        this.plugManager = plugManager;
        this.mKeydata = keydata;
        mSize = Utils.dp2px(40);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setLayoutParams(new FrameLayout.LayoutParams(mSize, mSize));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundResource(R.drawable.plug_key_bg);
        setText(getKeyText(keydata.getHsKeyData().getKeyCode()));
        PointF screen = toScreen(keydata.getHsKeyData().getPoint());
        // Shifts the top-left corner by half the size so the centre sits on the point, e.g. a 120
        // px view for point (500, 300) gets x 440 and y 240.
        setX(screen.x - mSize / 2f);
        setY(screen.y - mSize / 2f);
    }

    public HSBaseKeyBean getmKeydata() {
        return mKeydata;
    }

    /**
     * The pad's names for its key codes; any other code shows as its number.
     */
    private static String getKeyText(int keyCode) {
        switch (keyCode) {
            case 5:
                return "L1";
            case 6:
                return "L2";
            case 7:
                return "R1";
            case 8:
                return "R2";
            default:
                return String.valueOf(keyCode);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // Once a move has passed the slop, every later move follows the finger, even back
                // inside it; e.g. with a slop of 24 px, dx 10 does nothing, dx 30 starts the drag.
                if (mMoved || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mMoved = true;
                    moveTo(event.getRawX(), event.getRawY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mMoved) {
                    // The last position is stored too, so the key's point matches where the finger
                    // was lifted.
                    moveTo(event.getRawX(), event.getRawY());
                } else {
                    // A touch that never left the slop is a tap.
                    performClick();
                }
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the later ACTION_MOVE and ACTION_UP
        // coming to this view.
        return true;
    }

    /**
     * Centres the view on the screen point and stores it as the key's point.
     */
    private void moveTo(float x, float y) {
        setX(x - mSize / 2f);
        setY(y - mSize / 2f);
        mKeydata.getHsKeyData().setPoint(toPoint(x, y));
    }

    @Override
    public boolean performClick() {
        // Lets the platform run any click listener and accessibility event before the window
        // opens.
        super.performClick();
        // Each tap builds a fresh attribute window for this key and adds it to plugManager.
        PlugKeyAttbConfig keyAttbConfig = new PlugKeyAttbConfig(getContext(), plugManager, this);
        plugManager.addView(keyAttbConfig, keyAttbConfig.getLayoutParams());
        return true;
    }

    /**
     * Natural point to current screen position, using the current width w and height h; e.g. at
     * ROTATION_90 with h 1080, point (200, 500) draws at (500, 880).
     */
    private PointF toScreen(PointF point) {
        int w = ScreenUtils.getScreenWidth();
        int h = ScreenUtils.getScreenHeight();
        switch (plugManager.getScreenRotation()) {
            case Surface.ROTATION_90:
                return new PointF(point.y, h - point.x);
            case Surface.ROTATION_180:
                return new PointF(w - point.x, h - point.y);
            case Surface.ROTATION_270:
                return new PointF(w - point.y, point.x);
            default:
                return new PointF(point.x, point.y);
        }
    }

    /**
     * Inverse of toScreen: at ROTATION_90 with h 1080, screen (500, 880) gives back (1080 - 880,
     * 500) = (200, 500); ROTATION_270 likewise undoes (w - y, x).
     */
    private PointF toPoint(float x, float y) {
        int w = ScreenUtils.getScreenWidth();
        int h = ScreenUtils.getScreenHeight();
        switch (plugManager.getScreenRotation()) {
            case Surface.ROTATION_90:
                return new PointF(h - y, x);
            case Surface.ROTATION_180:
                return new PointF(w - x, h - y);
            case Surface.ROTATION_270:
                return new PointF(y, w - x);
            default:
                return new PointF(x, y);
        }
    }
}
