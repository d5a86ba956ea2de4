package com.quanevia.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. It loads nothing: the screens' ad layout (contentAdLayout) stays
 * empty, and refresh() does nothing. A real ad SDK would fill the layout here.
 */
public class AdManager {

    /** Would load a content ad into adLayout; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads after the screen comes back; the stand-in has none. */
    public static void refresh() {
    }
}
