/*
 * setVisibility(GONE) on a visible panel first plays the fade, and hideListener hides the panel
 * when the fade ends. The hidden flag marks a hide in progress, so the listener's own call skips
 * the animation. Saved state carries the visibility, which is restored without animation.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout whose hide path plays a fade and only then goes GONE. The duration comes from the
 * SlidingPanel duration attribute, defaulting to 300.
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    /**
     * Loaded once in the constructor and reused, so its duration and listener are set again on
     * each hide.
     */
    private Animation fadeAnimation = null;

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // Re-enters setVisibility with hidden already true, so this call reaches super and
            // actually hides the view.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationStart(Animation animation) { }

        @Override
        public final void onAnimationRepeat(Animation animation) { }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = attr.getInt(R.styleable.SlidingPanel_duration, 300);
        attr.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a visible panel that is not already hiding fades. From INVISIBLE, GONE applies at
        // once, and a second GONE during the fade hides immediately. The view stays VISIBLE until
        // the fade ends.
        if (visibility == View.GONE && !hidden && getVisibility() == View.VISIBLE) {
            hidden = true;
            fadeAnimation.setDuration(duration);
            fadeAnimation.setAnimationListener(hideListener);
            startAnimation(fadeAnimation);
            return;
        }
        // Keeps the flag in step with any other requested visibility.
        hidden = visibility == View.GONE;
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // During a fade this records VISIBLE, since GONE is only set when the fade ends.
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState; any other Parcelable fails the cast.
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        hidden = saved.visibility == View.GONE;
        // Calls super directly so that restoring a GONE panel does not replay the fade.
        super.setVisibility(saved.visibility);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: the parent state first, then the
            // visibility int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }
}
