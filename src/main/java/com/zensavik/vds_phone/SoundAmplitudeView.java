/*
 * Custom view that draws a scrolling bar graph of sound amplitude. Each set() call appends a
 * value, drops the oldest once more values exist than fit across the width, and redraws.
 * onSizeChanged works out how many bars fit and the pixels-per-unit scale. set() raises the
 * running maximum and rescales when a larger value arrives, so the tallest bar reaches half the
 * available height. Every bar is the same tile bitmap stretched to its rectangle, and reset()
 * clears the values and the scale.
 */
package com.zensavik.vds_phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SoundAmplitudeView extends View {
    private static final String TAG = "SoundAmplitudeView";
    private final int MIN_WIDTH = 100;
    private final int MIN_HEIGHT = 100;
    private final int START_COL = Color.argb(200, 255, 255, 255);
    private final int END_COL = Color.argb(0, 0, 0, 200);

    private int mAmpMax;
    private float mAmpRatio;
    private int mAvailHeight;
    private int mAvailWidth;
    /**
     * Each bar is 9px wide with 3px between bars, so one bar takes a 12px slot.
     */
    private int mStepWidth = 9;
    private int mStepSpace = 3;
    /**
     * Number of bars that fit across the padded width; the value list is trimmed to this length.
     */
    private int mStepMax;

    private Bitmap mTile;

    private List<Integer> mValues = new ArrayList<Integer>();
    private Paint mGradientPaint;
    
    public SoundAmplitudeView(Context context) {
        this(context, null);
    }

    public SoundAmplitudeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundAmplitudeView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mTile = BitmapFactory.decodeResource(getResources(), R.drawable.amplitude_tile);
        mGradientPaint = new Paint();
        mGradientPaint.setStyle(Paint.Style.FILL);
        mGradientPaint.setColor(START_COL);        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw) {
            mAvailWidth = w - getPaddingLeft() - getPaddingRight();
            // Example: a view 300px wide with no padding gives 300 / 12 = 25 bars.
            mStepMax = mAvailWidth / (mStepWidth + mStepSpace);
        }
        if (h != oldh) {
            mAvailHeight = h - getPaddingTop() - getPaddingBottom();
            // The scale depends on height, so it is recomputed only when the height changes.
            amplitudeRatio();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure");

        int width;
        int height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY and AT_MOST both take the offered size, so the view fills whatever room it is
        // given; only UNSPECIFIED falls back to the 100px minimums.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST) {
            width = widthSize;
        }
        else {
            width = getSuggestedMinimumWidth();
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = heightSize;
        }
        else {
            height = getSuggestedMinimumHeight();
        }

        setMeasuredDimension(width, height);
    }

    private void amplitudeRatio() {
        Log.d(TAG, "availH = " + mAvailHeight);
        // Half the available height divided by the largest value seen: with 200px and a maximum of
        // 50 the ratio is 2.0, so a value of 50 draws a 100px bar.
        mAmpRatio = ((float)mAvailHeight / 2.0f) / mAmpMax;
        Log.d(TAG, "mAmpRatio = " + mAmpRatio);
    }

    public void set(int val) {
        if (mValues == null) {
            mValues = new ArrayList<Integer>();
        }
        if (val > mAmpMax) {
            mAmpMax = val;
            amplitudeRatio();
        }
        mValues.add(val);
        // Keeps at most mStepMax values, dropping the oldest from the front so the graph scrolls
        // left.
        if (mValues.size() > mStepMax) {
            mValues.remove(0);
        }
        invalidate();
    }

    public void reset() {
        mValues.clear();
        mAmpRatio = 0.0f;
        mAmpMax = 0;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d(TAG, "Drawing " + mValues.size() + " elements");

        Rect dst;

        int left = getPaddingLeft();
        int baseline = mAvailHeight;

        // With no values it draws one 1px flat bar per slot and fills the list with mStepMax
        // zeros, so later draws take the other branch and set() appends after them.
        if (mValues.size() == 0) {
            for (int i = 0; i < mStepMax; i++) {
                mValues.add(0);
                dst = new Rect(left, baseline - 1, left + mStepWidth, baseline);
                canvas.drawBitmap(mTile, null, dst, mGradientPaint);

                left += mStepWidth + mStepSpace;
            }
        }
        else {
            int height;
            for (int v : mValues) {
                // A zero still draws a 1px bar so that every slot shows a line; other values scale
                // by mAmpRatio, truncated to whole pixels.
                if (v == 0) {
                    height = 1;
                }
                else {
                    height = (int)(v * mAmpRatio);
                }
                dst = new Rect(left, baseline - height, left + mStepWidth, baseline);
                canvas.drawBitmap(mTile, null, dst, mGradientPaint);

                left += mStepWidth + mStepSpace;
            }
        }
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return MIN_HEIGHT;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return MIN_WIDTH;
    }

}
