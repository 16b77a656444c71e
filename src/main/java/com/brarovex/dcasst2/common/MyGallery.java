/*
 * A Gallery of photo pages that holds still while the current page's PhotoView reports an enlarged
 * image or the activity has turned scrolling off. It intercepts every touch and passes each one
 * first to the selected item's PhotoView (id iv_show) and then to Gallery's own handling. On every
 * scroll or fling it recomputes isScrollerEnable from both flags. A permitted fling becomes a
 * single DPAD left/right key step, so it moves one item.
 */
package com.brarovex.dcasst2.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.brarovex.dcasst2.R;

public class MyGallery extends Gallery {
    private static final String TAG = "MyGallery";
    private int currentPoisition;
    private boolean isScrollerEnable = true;
    /**
     * Set from outside by setScrollEnable; this flag and isImageBigger must both allow scrolling.
     */
    private boolean isActivityToldScrollerEnable = true;
    private boolean isImageBigger = false;

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGallery(Context context) {
        super(context);
    }

    public MyGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollEnable(boolean isScrollEnable) {
        Log.e(TAG, "setScrollEnable(): isActivityToldScrollerEnable = " + isScrollEnable);
        isActivityToldScrollerEnable = isScrollEnable;
    }

    private void setIsImageBigger() {
        int i = getSelectedItemPosition();
        // Child index is adapter position minus first visible position, e.g. selected 5 with first
        // visible 4 gives child 1; null when that item isn't laid out.
        View view = getChildAt(i-getFirstVisiblePosition());
        if(view != null){
            PhotoView v = (PhotoView)view.findViewById(R.id.iv_show);
            if (v != null) {
                // If no PhotoView is found, the previous value is kept.
                isImageBigger = v.getIsImageBigger();
                Log.e(TAG, "  setIsImageBigger getFirstVisiblePosition = " + getFirstVisiblePosition());
            }
        }
        Log.e(TAG, "getIsImageBigger() : poi = " + i + " ,isImageBigger = " + isImageBigger);
    }

    private void setIsScrollerEnable() {
        setIsImageBigger();
        Log.e(TAG, "setIsScrollerEnable(): isImageBigger = " + isImageBigger + " ,isActivityToldScrollerEnable = " + isActivityToldScrollerEnable);
        // True only when both allow it, e.g. activity true and image bigger true gives false.
        isScrollerEnable = (isActivityToldScrollerEnable && !isImageBigger) ? true : false;
    }

    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        // True when the finger moved right, which maps to the left key and so to the previous
        // item.
        return e2.getX() > e1.getX();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        setIsScrollerEnable();
        if (isScrollerEnable) {
            Log.e("eventHandler", "MyGallery : onFling");
            Log.e(TAG, "onFling(): isScrollerEnable = " + isScrollerEnable);
            int kEvent;
            if (isScrollingLeft(e1, e2)) {
                kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
            } else {
                kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
            }
            // A null event is passed; only the key code is used to step one item.
            onKeyDown(kEvent, null);
        }
        // Returns true even when disabled, so Gallery's own fling never runs.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        setIsScrollerEnable();
        if (!isScrollerEnable) {
            // Consuming the scroll without calling super keeps the pages still while the enlarged
            // image is panned.
            return true;
        } else {
            Log.e("eventHandler", "MyGallery : onScroll");
            Log.e(TAG, "onScroll(): isScrollerEnable = " + isScrollerEnable);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d(TAG, "onInterceptTouchEvent()");
        // Children never get touches directly; onTouchEvent passes them on instead.
        return true; //Intercept all touch events so this gallery handles them
    }

    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent()");
        Log.i("eventHandler", "MyGallery : onTouchEvent");
        PhotoView v = null;
        int i = getSelectedItemPosition();
        View view = getChildAt(i-getFirstVisiblePosition());
        Log.i("eventHandler", "MyGallery : onTouchEvent  poi = " + i +" ,view = " + view);
        if (view != null) {
            v = (PhotoView)view.findViewById(R.id.iv_show);
            if( v != null){
                // The same event goes to the PhotoView first, then to Gallery's handler below, so
                // both see every touch.
                v.dispatchTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }
}
