package com.garlevel.abdulwadood.hanif;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public class ThemeUtils {

    /** The resource id an attribute of the theme points at, or 0 if it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context obtainThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's accent colour, for active controls. */
    public static int resolveAccentColor(Context context) {
        return resolveColor(context, R.attr.colorAccent);
    }

    /** The theme's secondary text colour, for inactive controls, or the active colour. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, activeColor);
        a.recycle();
        return color;
    }

    /** A colour attribute of the theme, or 0 if it is unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
