package com.rensarix.nativereflect.widget.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * One touch pointer on the device test screen: a round spot in the pointer's colour, 40dp wide,
 * centred on where the pointer is. The parent adds it on a press; hide takes it off again.
 */
public class PointView extends View {
    public int id;
    private ViewGroup parent;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size;

    public PointView(Context context, ViewGroup parent, int color, int id) {
        super(context);
        this.parent = parent;
        this.id = id;
        paint.setColor(color);
        size = (int) (40 * getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(size, size));
    }

    /**
     * Centres the spot on (x, y) of the parent.
     */
    public void update(float x, float y) {
        setX(x - size / 2f);
        setY(y - size / 2f);
    }

    /**
     * Takes the spot off the parent, so the pointer's next press adds it again.
     */
    public void hide() {
        parent.removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    }
}
