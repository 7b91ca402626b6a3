/*
 * Shows a marker for each finger touching the layout. onInterceptTouchEvent claims every touch,
 * and onTouchEvent maps each pointer id to a PointView kept in pointViewList. On a first down it
 * creates a PointView with a color from a ten-entry palette; down and move events update its
 * position, and up events call hide. The list is the shared state, and get looks entries up by
 * pointer id, so a view is reused when Android hands out the same pointer id again. Any exception
 * while handling an event is printed, and the event then goes to the RelativeLayout default
 * handling.
 */
package com.rensarix.nativereflect.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.widget.adapter.PointView;

import java.util.ArrayList;
import java.util.List;

public class DeviceTestShowPointView extends RelativeLayout {
    public static final String TAG = "com.rensarix.nativereflect.widget.DeviceTestShowPointView";
    /**
     * The field initializer runs after the RelativeLayout constructor, so getResources already
     * works here; the ten colors are picked by pointer index modulo ten.
     */
    private int[] colorArray = new int[]{
            getResources().getColor(R.color.point_1),
            getResources().getColor(R.color.point_2),
            getResources().getColor(R.color.point_3),
            getResources().getColor(R.color.point_4),
            getResources().getColor(R.color.point_5),
            getResources().getColor(R.color.point_6),
            getResources().getColor(R.color.point_7),
            getResources().getColor(R.color.point_8),
            getResources().getColor(R.color.point_9),
            getResources().getColor(R.color.point_10),};

    public DeviceTestShowPointView(Context context) {
        super(context);
        init();
    }

    public DeviceTestShowPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeviceTestShowPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DeviceTestShowPointView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setAlpha(.80f);
        setWillNotDraw(false);
    }

    private List<PointView> pointViewList = new ArrayList<>();

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.v("xuyeEvent1", ev.toString() + "");
        try {
            // The low byte gives the action type and the next bits hold the pointer index. For a
            // second finger going down, the index is 1, and its id, x and y are read at that
            // index.
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
            int id = ev.getPointerId(pointerIndex);
            float x = ev.getX(pointerIndex);
            float y = ev.getY(pointerIndex);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    PointView pointView = get(id);
                    if (pointView == null) {
                        // The color follows the pointer index, not the id: an index of 12 wraps to
                        // colorArray[2].
                        pointView = new PointView(getContext(), this, colorArray[pointerIndex % 10], id);
                        pointViewList.add(pointView);
                    }
                    pointView.update(x, y);
                    this.addView(pointView);
                    return true;
                case MotionEvent.ACTION_UP:
                    pointView = get(id);
                    pointView.hide();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A move event carries every active pointer, so each marker is updated from
                    // that pointer's own index.
                    for (int i = 0; i < ev.getPointerCount(); i++) {
                        pointView = get(ev.getPointerId(i));
                        pointView.update(ev.getX(i), ev.getY(i));
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    pointView = get(id);
                    pointView.hide();
                    return true;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return super.onTouchEvent(ev);
    }

    public PointView get(int pointId) {
        // Linear scan that returns the first entry with a matching id, or null if there is none.
        for (PointView pointView : pointViewList) {
            if (pointView.id == pointId)
                return pointView;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
