/*
 * Draws a circular progress ring: a full base track, a second arc sweeping clockwise from the top
 * in proportion to progress, and centred text showing either the percentage or a message. init
 * rebuilds the paints and the ring's bounds every time onMeasure runs, so onDraw depends on a
 * measure pass having happened first. setProgress and setText only store values and call
 * invalidate.
 */
package com.rensarix.nativereflect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.rensarix.nativereflect.utils.Utils;

public class AnimCircle extends View {

    private Paint mPaint;
    private Paint mPaint2;
    private Paint mTextPaint;
    private Paint mTextPaint2;
    private RectF mRectf;

    private int progress = 0;
    private int textprogress = 0;
    private String msg;

    public AnimCircle(Context context) {
        super(context);
    }

    public AnimCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads viewWidth and viewHeight, so it must run after onMeasure sets them.
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#e18c00"));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Utils.dp2px(10));

        mPaint2 = new Paint();
        mPaint2.setColor(Color.parseColor("#8be5a2"));
        mPaint2.setAntiAlias(true);
        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setStrokeWidth(Utils.dp2px(10));

        mTextPaint = new Paint();
        mTextPaint.setColor( Color.BLACK);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(Utils.sp2px(getContext(), 18));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mTextPaint2 = new Paint();
        mTextPaint2.setColor(Color.BLACK);
        mTextPaint2.setAntiAlias(true);
        mTextPaint2.setStyle(Paint.Style.STROKE);
        mTextPaint2.setTextSize(Utils.sp2px(getContext(), 12));
        mTextPaint2.setTextAlign(Paint.Align.CENTER);
        // Centres a square of side viewHeight horizontally, then insets it by 5dp on the left,
        // right and bottom, with the top at 5dp. For example, width 400 and height 200 give left
        // 100 and right 300 before the inset.
        float left = (viewWidth - viewHeight) / 2.0F;
        float top = Utils.dp2px(5);
        float right = viewHeight + left;
        float bottom = viewHeight;

        mRectf = new RectF(left + Utils.dp2px(5),top,
                right - Utils.dp2px(5) , bottom - Utils.dp2px(5));
    }


    /**
     * 设置进度百分比
     *
     * @param progress 0-100
     */
    public void setProgress(int progress) {
        // Converts percent to sweep degrees with truncating integer math: 50 gives 180, and 33
        // gives 11880 / 100 = 118.
        this.progress = progress * 360 / 100;
        // The raw percent is kept separately for the text label.
        this.textprogress = progress;
        invalidate();
    }

    public void setText(String msg) {
        this.msg = msg;
        invalidate();
    }

    /**
     * Set in onMeasure and read by init and onDraw.
     */
    int viewWidth;
    int viewHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画底部圆环
        canvas.drawArc(mRectf, 0, 360, false, mPaint);
        //画进度圆环
        canvas.drawArc(mRectf, -90, progress, false, mPaint2);
        // An empty or null msg shows the percentage in the 18sp paint; otherwise msg is drawn in
        // the 12sp paint. The baseline sits 5dp below the vertical centre.
        if (TextUtils.isEmpty(msg)) {
            canvas.drawText(textprogress + "%", viewWidth / 2, Utils.dp2px(5) + (viewHeight / 2), mTextPaint);
        } else {
            canvas.drawText(msg, viewWidth / 2, Utils.dp2px(5) + (viewHeight / 2), mTextPaint2);
        }
    }
}
