/*
 * Checks three custom widgets built by hand: the title that CustomCheckboxPreference binds, how
 * AspectRatioImageView measures under various specs and attributes, and the span count that
 * ColumnGridLayoutManager picks. Attributes come from Robolectric.buildAttributeSet. Where a
 * window is needed, the views go into a plain Activity and the main looper is idled so the first
 * layout pass runs.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void checkboxPreferenceTitleWraps() {
        Application app = RuntimeEnvironment.getApplication();
        ContextThemeWrapper context = new ContextThemeWrapper(app, R.style.AppTheme);
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // setSingleLine(true) starts the title at one line, so the assertion passes only if
        // binding lifted the limit; an unlimited maxLines reads back as Integer.MAX_VALUE.
        title.setSingleLine(true);
        row.addView(title);

        // The holder wraps the row, and binding finds the title in it by android.R.id.title.
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void aspectRatioImageViewTakesHeightFromFixedWidth() {
        Application app = RuntimeEnvironment.getApplication();
        AspectRatioImageView image = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fixed, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        LinearLayout column = new LinearLayout(app);
        column.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT inside the exactly 300 px column gives the image an exact width of 300,
        // while WRAP_CONTENT lets its height follow the drawable's 100 to 200 ratio.
        column.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        column.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));

        // 2:1 drawable across 300 px: 150 px tall.
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }

    private static AspectRatioImageView image(Activity activity, String fixed, String parentId) {
        // Both test images share a 200 by 100 drawable and a widthRatio of 0.5. The expected sizes
        // below are the plain 2:1 scaling of the measured width, since no ancestor matches
        // parentId.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixed, fixed).addAttribute(R.attr.parentId, parentId)
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        return image;
    }

    @Test
    public void aspectRatioImageViewInWindowAndOnUnspecifiedAxes() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView both = image(activity, "width|height", "@id/recycler");
        AspectRatioImageView width = image(activity, "width", "@id/recycler");
        LinearLayout column = new LinearLayout(activity);
        column.addView(both);
        column.addView(width);

        // parentId names no ancestor: the search stops at the window's root.
        activity.setContentView(column);
        // Idling runs the posted first layout pass, so the explicit measure calls below act on
        // attached views.
        shadowOf(Looper.getMainLooper()).idle();

        // A list's scrolling axis is UNSPECIFIED with size 0. Both axes fixed: the width scales.
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // Width fixed but UNSPECIFIED: measured as a plain image.
        width.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // 200 is the drawable's intrinsic width taken as it stands, and 100 is the exact height
        // given.
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());
    }

    @Test
    public void columnGridPicksSpanCountFromRecyclerWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        // Built with 2 spans; together with preferred_grid_width, that number sets the target
        // column width.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler, new FrameLayout.LayoutParams(900, 400));

        // Attached before its first layout (width 0): the count is set after that layout.
        activity.setContentView(root);
        // Idling runs the first layout, after which the manager sets the count from the 900 px
        // width.
        shadowOf(Looper.getMainLooper()).idle();

        // preferred_grid_width 300dp (300 px at mdpi) over 2 spans: target 150 px; 900 / 6 = 150.
        assertEquals(900, recycler.getWidth());
        assertEquals(6, layoutManager.getSpanCount());

        // Attached again (returning to the screen): the count is worked out from 2 again.
        root.removeView(recycler);
        root.addView(recycler, new FrameLayout.LayoutParams(900, 400));
        shadowOf(Looper.getMainLooper()).idle();
        // Worked out from the current 6 instead of 2, the target would be 50 px and the count 18,
        // so getting 6 here shows it restarted from 2.
        assertEquals(6, layoutManager.getSpanCount());
    }
}
