/*
 * ImageView that tints its drawable through a color filter taken from a color state list. The list
 * is read from the tint attribute at inflation or set by bindTint from an ObservableInt. The
 * filter color is picked for the current drawable state, and drawableStateChanged picks it again
 * when the list varies by state.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Mode used with the filter; bindTint also sets it back to SRC_IN.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        // No attributes are read here, so there is no tint until bindTint is called.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching color falls back to 0, which is fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A missing resource throws NotFoundException, which is swallowed, leaving tintList null
        // or as already set.
        try {
            if (context != null) {
                TintTypedArray attr = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);
                final int tintResId = attr.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A color resource reference is resolved through AppCompatResources. Otherwise the
                // attribute's inline value is read, which may leave tintList null.
                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tintList = attr.getColorStateList(R.styleable.TintableImageView_tint);
                }
                attr.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) { }
    }

    public static void bindTint(TintableImageView imageView, ObservableInt tint) {
        // Builds a single-color list that is not stateful, so drawableStateChanged will not
        // reapply it.
        final ColorStateList tintList = ColorStateList.valueOf(tint.get());
        final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
        imageView.tintList = tintList;
        imageView.tintMode = tintMode;
        if (imageView.tintList != null) {
            imageView.setColorFilter(tintList.getColorForState(imageView.getDrawableState(), 0), tintMode);
            imageView.invalidate();
        } else {
            imageView.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Stateless lists are skipped because their color cannot change with state.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
