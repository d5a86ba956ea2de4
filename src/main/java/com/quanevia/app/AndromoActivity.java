/*
 * Subclasses fill in the abstract hooks and this base drives them through the Activity lifecycle.
 * onCreate runs setContentView() and then sets up or hides the toolbar. onPostCreate reads the
 * toolbar's colour, tints the status bar and posts the delayed ad hook. The Up item either just
 * finishes the screen or first restarts the first declared parent that the PackageManager knows.
 * The toolbar field is the state these steps share: it is null when the layout has none or the
 * toolbar is turned off, and every later step treats null as having no toolbar.
 */
package com.quanevia.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the screens. onCreate calls the setContentView() hook, then makes the layout's
 * R.id.toolbar the action bar (the theme has none of its own) when isToolbarEnabled(), with an Up
 * arrow for a detail screen or a reachable parent. After the subclass's onCreate it reports the
 * toolbar colour through onToolbarSwatchReady, and once the window is laid out it calls
 * onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when the layout has no R.id.toolbar or isToolbarEnabled() is false; onPostCreate relies
     * on that to report no colour.
     */
    private Toolbar toolbar;

    /** Sets the screen's layout; it must hold the views the subclass looks up in onCreate. */
    protected abstract void setContentView();

    /** True when the status bar takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * False hides the layout's toolbar, so the screen gets no action bar and no Up arrow.
     */
    protected abstract boolean isToolbarEnabled();

    /** True when one of getParentClassNamesArray() can be reached with the Up arrow. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens Up may lead to, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen's Up arrow just closes it. */
    protected abstract boolean isDetailActivity();

    /** The screen's title for analytics (the app sends none). */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics (the app sends none). */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar colour is known: swatchColor is the toolbar's background colour,
     * -1 when it has none; textColor is -1, so the screen takes its text colour from the theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below, or findViewById finds
        // nothing.
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is non-null here because setSupportActionBar was just
                // given a toolbar. The arrow appears for a detail screen even when no parent can
                // be reached.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                // Clearing the field makes onPostCreate report -1 and leaves the status bar alone,
                // as for a layout without a toolbar.
                toolbar.setVisibility(View.GONE);
                toolbar = null;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate and onStart, so a background colour the
        // subclass set on the toolbar is already there.
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        // Only a plain ColorDrawable gives a colour; any other background leaves -1. Opaque white
        // is the int -1 as well, so it is also reported as no colour.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        // Window.setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (swatchColor != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatchColor);
        }
        onToolbarSwatchReady(swatchColor, -1);
        // Posting to the decor view delays the hook until the main thread has handled the work
        // already queued, including the first layout pass. A screen that finished in the meantime
        // gets no ad load.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Shows the title in the toolbar (through the action bar's window title). */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) after it inflated its menu with inflater.
     * addAppItems asks for the base's own items; the app has none, so the menu stays as the
     * screen made it and is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the laid-out screen can take an ad; subclasses load theirs and call super. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen never looks for a parent, so Up only closes it.
            String parent = isDetailActivity() ? null : AppChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing instance of the parent in the task and drops
                // the screens above it, instead of stacking a new copy.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The screen closes whether or not a parent was found, so Up always leaves it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class AppChecker {

        /**
         * True when style is "material" (the toolbar's Up arrow, the only navigation this app
         * has) and context is a screen whose parent class names include an activity of this app.
         */
        public boolean isReachable(Context context, String style) {
            // Any context that is not an AndromoActivity gives false, as does every style other
            // than "material".
            return "material".equals(style) && context instanceof AndromoActivity
                    && findParent((AndromoActivity) context) != null;
        }

        static String findParent(AndromoActivity activity) {
            // Names are tried in declared order and the first installed one wins; an empty array
            // gives null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared as an activity of this package, which is the only test made here.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next name
                }
            }
            return null;
        }
    }
}
