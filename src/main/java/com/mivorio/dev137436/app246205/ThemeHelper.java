/*
 * Static helpers over a Context's theme. resolveThemeRes follows a theme attribute to a resource
 * id, and getThemedContext wraps a context with a theme. The two colour readers each query one
 * styled attribute and recycle the TypedArray before returning. A resolved theme resource can be
 * wrapped into a context, and colours are then read from that wrapped context.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads themes and colours from theme attributes.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The theme resource an attribute of the context's theme names, or 0 when the theme has none.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource. A false return
        // means the attribute is not set, and 0 is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getColor(Context context) {
        // The colour is copied out of the array before recycle, since the array must not be read
        // after it is recycled.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Black is returned when the theme leaves textColorPrimary unset.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The theme's colorControlNormal, or the given colour when the theme sets none.
     */
    public static int getTintColor(Context context, int color) {
        // R.attr here is the app's own attribute, not android.R.attr.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
        int tint = a.getColor(0, color);
        a.recycle();
        return tint;
    }
}
