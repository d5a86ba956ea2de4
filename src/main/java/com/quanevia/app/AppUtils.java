/*
 * Two static lookups read the app's manifest through its ApplicationInfo.
 */
package com.quanevia.app;

import android.content.Context;

/**
 * App-wide facts the screens show: the app's name for the share text.
 */
public class AppUtils {

    /**
     * The theme the app declares in its manifest (R.style.AppTheme), or 0 when it declares none.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's name (its manifest label) for the app running under themeId. The label does not
     * change with the theme, so every theme gets the same name.
     */
    public static String getAppName(Context context, int themeId) {
        // The themeId argument is not read.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
