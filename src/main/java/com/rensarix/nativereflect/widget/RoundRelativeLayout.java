/*
 * Clips a RelativeLayout, with its background and children, to a shape with rounded top corners
 * and square bottom corners. onLayout rebuilds the clip path from the measured size after each
 * layout pass, and draw applies it before any content is painted.
 */
package com.rensarix.nativereflect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.rensarix.nativereflect.utils.Utils;

public class RoundRelativeLayout extends RelativeLayout {
    private float roundRadios = Utils.dp2px(15);
    public RoundRelativeLayout(Context context) {
        super(context);
        init();
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }



    private void init(){
        setWillNotDraw(false);
        rountPath = new Path();
        rectF = new RectF();
    }

    private Path rountPath;
    private RectF rectF;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        rectF.set(0,0,getMeasuredWidth(),getMeasuredHeight());
        rountPath.reset();
        // Radii come in x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners get the 15dp radius.
        rountPath.addRoundRect(rectF,new float[]{roundRadios,roundRadios,roundRadios,roundRadios,0,0,0,0}, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping before super.draw keeps everything the layout draws, its background included,
        // inside the path.
        canvas.clipPath(rountPath);
        super.draw(canvas);
    }
}
