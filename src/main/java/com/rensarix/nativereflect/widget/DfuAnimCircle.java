/*
 * Draws a circular progress ring with a centered label. setProgress and setText store state and
 * request a redraw. onMeasure records the measured size and rebuilds the paints and the ring
 * bounds. onDraw paints a full orange ring, a green arc for the progress, and either the
 * percentage or the message. Drawing relies on onMeasure having run first, because init, which
 * creates the paints and the rectangle, is called only from there.
 */
package com.rensarix.nativereflect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.rensarix.nativereflect.utils.Utils;

public class DfuAnimCircle extends View
{
    int viewWidth;
    int viewHeight;
    private Paint mPaint;
    private Paint mTextPaint;
    private RectF mRectf;
    private Paint mPaint2;
    private Paint mTextPaint2;
    private int progress = 0;
    private String msg;

    private int textprogress = 0;

    public DfuAnimCircle(Context context) {
        super(context);
    }

    public DfuAnimCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DfuAnimCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DfuAnimCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#e18c00"));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Utils.dp2px(5));
        mPaint2 = new Paint();
        mPaint2.setColor(Color.GREEN);
        mPaint2.setAntiAlias(true);
        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setStrokeWidth(Utils.dp2px(5));
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(Utils.sp2px(getContext(),18));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mTextPaint2 = new Paint();
        mTextPaint2.setColor(Color.WHITE);
        mTextPaint2.setAntiAlias(true);
        mTextPaint2.setStyle(Paint.Style.STROKE);
        mTextPaint2.setTextSize(Utils.sp2px(getContext(),12));
        mTextPaint2.setTextAlign(Paint.Align.CENTER);

        // The ring is a square whose side equals the view height, centered horizontally and inset
        // by the 5dp stroke width. A 400x300 view gives left 50 and right 350 before the inset.
        float minLen = viewHeight;
        float left = (viewWidth - minLen)/2;
        float right = minLen + (viewWidth - minLen)/2;
        mRectf = new RectF(left+Utils.dp2px(5),Utils.dp2px(5),right-Utils.dp2px(5),minLen-Utils.dp2px(5));
    }

    public void  setProgress(int progress){
        // Converts percent to sweep degrees with integer math: 25 gives 90, and 33 gives 118 after
        // truncation. The raw percent is kept for the label.
        this.progress = progress*360/100;
        textprogress= progress;
        // postInvalidate lets this be called from a non-UI thread.
        postInvalidate();

    }



    public void  setText(String msg){
        this.msg = msg;
        postInvalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // Paints and bounds are rebuilt on every measure pass, so the ring follows the latest
        // size.
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mRectf,0,360,false,mPaint);
        // The sweep starts at -90 degrees, the top of the circle, and runs clockwise by progress
        // degrees.
        canvas.drawArc(mRectf,-90,progress,false,mPaint2);
        // A null or empty message shows the percent in 18sp text. Otherwise the message is drawn
        // in 12sp text, with its baseline 5dp below the center.
        if(TextUtils.isEmpty(msg)){
            canvas.drawText(textprogress+"%",viewWidth/2,Utils.dp2px(5) + viewHeight/2,mTextPaint);
        }else {
            canvas.drawText(msg,viewWidth/2,Utils.dp2px(5) + viewHeight/2,mTextPaint2);
        }

    }
}
