package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the screen's theme and from the toolbar theme that it names.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    // ----------------------------------------------------------
    // The style that the theme attribute names, or 0 when the theme sets none.
    static int getToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so the resource id is the style itself.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // ----------------------------------------------------------
    static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // ----------------------------------------------------------
    // The colour that text and icons take in the theme.
    static int getPrimaryColor(Context theme) {
        return getAttrColor(theme, android.R.attr.textColorPrimary);
    }

    // ----------------------------------------------------------
    // The colour dimmed by the theme's disabled alpha, for indicators that are off.
    static int tint(Context theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // A theme without disabledAlpha dims by half.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The alpha byte is scaled and the colour bits are kept; ">>>" keeps the byte 0 to 255.
        // Black 0xFF000000 with an alpha of 0.5 gives 0x80000000.
        return (Math.round(alpha * (color >>> 24)) << 24) | (color & 0xffffff);
    }

    // ----------------------------------------------------------
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An attribute the theme does not set gives 0, a transparent colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
