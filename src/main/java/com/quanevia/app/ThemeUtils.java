/*
 * Static helpers with no state. The attribute readers resolve one attribute through a one-entry
 * TypedArray and recycle it. getThemeBaseColor works on a throwaway theme so the context's own
 * theme is left unchanged. The colour helpers take and return packed ARGB ints.
 */
package com.quanevia.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and settings from the app's themes and resources.
 */
public class ThemeUtils {

    /**
     * The resource id the current theme gives the attribute (such as R.attr.toolbar_theme), or 0
     * when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        // Recycled before returning, since TypedArrays come from a shared pool and must not be
        // used after this.
        a.recycle();
        return resId;
    }

    /**
     * The colour the current theme gives the attribute (such as R.attr.colorPrimary), or 0.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The background colour (android:colorBackground) of the current theme with the theme or
     * overlay themeResId applied on top, e.g. dark grey for ThemeOverlay.AppCompat.Dark.ActionBar.
     */
    public static int getThemeBaseColor(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The current theme is copied into a fresh one, so applyStyle changes only the copy; force
        // true lets the overlay replace values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        // Falls back to white when the merged theme does not set colorBackground.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * White for a dark colour, black for a light one: the text colour that reads on it.
     */
    public static int getContrastColor(int color) {
        // Weighted brightness with weights of 299, 587 and 114 per mille. Pure red gives
        // 255*299/1000 = 76, below 128, so white; pure green gives 149, so black.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The colour halfway between baseColor and color (each channel, alpha included): an
     * "inactive" shade of color on a baseColor background.
     */
    public static int blendColor(int baseColor, int color) {
        // Halving rounds down: opaque white with opaque black gives alpha 255 and 127 in each
        // colour channel.
        return Color.argb((Color.alpha(baseColor) + Color.alpha(color)) / 2,
                (Color.red(baseColor) + Color.red(color)) / 2,
                (Color.green(baseColor) + Color.green(color)) / 2,
                (Color.blue(baseColor) + Color.blue(color)) / 2);
    }

    /**
     * Whether grids choose their column count from their width (R.bool.adaptive_grid).
     */
    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /**
     * The preferred grid width in pixels (R.dimen.preferred_grid_width), from which
     * ColumnGridLayoutManager derives the target column width.
     */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
