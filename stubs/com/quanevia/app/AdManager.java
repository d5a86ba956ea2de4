/*
 * Stand-in for the ad service (not part of the app): it loads nothing, so the screens' ad layout
 * (contentAdLayout) stays empty, and refresh() does nothing.
 */
package com.quanevia.app;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /** Would load a content ad into adLayout; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads after the screen comes back; the stand-in has none. */
    public static void refresh() {
    }
}
