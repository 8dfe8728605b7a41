/*
 * Frame layout that paints a drawable over the strips covered by system-window insets, on top of
 * its children. fitSystemWindows stores the insets and turns drawing on, and draw() then fills
 * four edge strips after the children are drawn. The drawable comes from the insetForeground
 * attribute and is registered as a drawable callback only while the view is in a window.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    /**
     * Copy of the latest system insets; null until the first fitSystemWindows, and draw() paints
     * no scrim until then.
     */
    private Rect insets;
    /**
     * Reused for each strip so draw() allocates nothing per frame.
     */
    private Rect scrimBounds;
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The scrim is the insetForeground of the ScrimInsetsFrameLayout styleable; the TypedArray
        // is recycled right after.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attrArray != null) {
            this.scrimDrawable = attrArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attrArray.recycle();
            // Self-drawing stays off here; fitSystemWindows turns it back on once insets arrive
            // and a drawable exists.
            this.setWillNotDraw(true);
        }

    }

    public void draw(Canvas canvas) {
        // super.draw runs first, so the scrim lands over the children rather than under them.
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the view's visible edges when
            // its content is scrolled; restoreToCount undoes it.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // For width 100, height 200 and insets top 24, bottom 48, left 0, right 0: top
            // (0,0,100,24), bottom (0,152,100,200), and side strips (0,24,0,152) and
            // (100,24,100,152) of zero width. Side strips span only between top and bottom, so
            // corners are painted once.
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    protected boolean fitSystemWindows(Rect systemRect) {
        // The rect is copied and super is not called, so the insets are not applied as padding;
        // returning true marks them consumed.
        this.insets = new Rect(systemRect);
        this.setWillNotDraw(this.scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new strips appear.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // As callback, the view is invalidated when the drawable asks to redraw;
            // onDetachedFromWindow clears it so the drawable stops referring to this view.
            this.scrimDrawable.setCallback(this);
        }

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
