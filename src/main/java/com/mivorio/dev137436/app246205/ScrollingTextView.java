/*
 * Text view that reports itself focused at all times and drops focus-loss events, so TextView
 * behaviour tied to focus, such as a marquee, keeps running.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet as) {
        super(context, as);
    }

    public ScrollingTextView(Context context, AttributeSet as, int defStyle) {
        super(context, as, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Returns true whatever the real focus, so TextView treats the view as focused.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus losses are swallowed so TextView never handles losing focus; window focus below
        // gets the same treatment.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
