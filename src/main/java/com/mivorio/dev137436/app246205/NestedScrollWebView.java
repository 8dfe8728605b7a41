/*
 * A WebView that takes part in vertical nested scrolling by sending its touch drags through a
 * NestedScrollingChildHelper, so a parent can consume scroll before and after the page does.
 * onTouchEvent starts a nested scroll on down, splits each move between parent and view, and stops
 * on up, cancel or a second pointer. The NestedScrollingChild methods delegate to the shared
 * helper using the touch scroll type.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public final static String TAG = NestedScrollWebView.class.getSimpleName();

    private int lastMotionY;
    /**
     * Running total of how far the view has moved in its window during the current gesture; reset
     * on each down.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attributes) {
        super(context, attributes);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    /**
     * Both constructors call this; the helper must exist before setNestedScrollingEnabled runs,
     * since that override and every delegating method dereference childHelper.
     */
    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy of the event whose coordinates are shifted by nestedOffsetY, so the WebView sees
        // a steady finger position while a parent moves it; only moves are passed on as this copy.
        MotionEvent vtev = MotionEvent.obtain(ev);

        boolean retValue = false;

        final int actionMasked = ev.getActionMasked();

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) ev.getY();
        vtev.offsetLocation(0, nestedOffsetY);

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                // start vertical NestedScroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                retValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastMotionY - y;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    deltaY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                int oldY = getScrollY();
                // Subtracting the window shift keeps the next delta measured from where the finger
                // now sits relative to the moved view.
                lastMotionY = y - scrollConsumed[1];
                // Only the top edge is clamped: at scrollY 10 with deltaY -30, newScrollY is 0,
                // dyConsumed -10 and dyUnconsumed -20, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    // If the parent scrolled and moved this view, the last position and the
                    // shifted event are adjusted by that window offset.
                    lastMotionY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                retValue = super.onTouchEvent(vtev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger, like lifting or cancelling, ends the nested scroll.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // end NestedScroll
                stopNestedScroll();
                retValue = super.onTouchEvent(ev);
                break;
        }
        // The copy from MotionEvent.obtain must be recycled on every path, or it is never returned
        // to the event pool.
        vtev.recycle();
        return retValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
