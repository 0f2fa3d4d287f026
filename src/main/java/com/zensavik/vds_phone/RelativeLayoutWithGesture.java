/*
 * A RelativeLayout that hands touches reaching it to a GestureDetector and never intercepts them
 * from its children, so only touches no child consumed arrive here. Flings are only logged.
 */
package com.zensavik.vds_phone;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutWithGesture extends RelativeLayout {

    public static final String TAG = "RelativeLayoutWithGesture";
    private GestureDetector mDetector;

    public RelativeLayoutWithGesture(Context context) {
        this(context, null);
    }

    public RelativeLayoutWithGesture(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RelativeLayoutWithGesture(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
        mDetector = new GestureDetector(context, new MyGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ev.getActionMasked();

        // Returning false leaves every event with the child under the finger.
        return false;
        // Do not intercept touch event, let the child handle it
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDetector.onTouchEvent(ev);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down claims the gesture, so later move and up events reach
            // onTouchEvent and a fling can be detected.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d(TAG, "FLIIIIIIIIIIIIIIIIIIIIING!!!!!");

            return false;
        }
    }
}
