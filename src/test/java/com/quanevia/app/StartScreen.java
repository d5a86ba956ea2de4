/*
 * Launches one screen activity through Host, prints its title and an outline of its visible views,
 * then renders the window into a PNG under target/. start chooses the screen and prints the tree
 * first. It then measures, lays out and draws the decor view at a fixed 1080 by 1920 pixels. print
 * only reads the views and never changes them.
 */
package com.quanevia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: opens the screen named by the property "screen" (default Audio601414) the way the
 * launcher does, with the stubs/ media server running, prints what it shows and saves it as a PNG.
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio601529
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty() || screen.startsWith("$")) {
            screen = "Audio601414";
        }
        Activity activity = new Host().launch(screen, null).get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + ": " + activity.getTitle());
        print(root);
        // Draw paints at the sizes that layout assigns, so the decor view is measured and laid out
        // at exactly the bitmap's size first; without this step the view may have no size and the
        // image comes out blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + screen + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getPath());
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The branches are exclusive, so each view prints at most one line. A list reports only
        // its adapter's row count. A TextView with empty text can still print as a button when it
        // is clickable and has a content description.
        if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            System.out.println("  list: " + (adapter == null ? 0 : adapter.getItemCount()) + " rows");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  button: " + view.getContentDescription());
        }
        // Lists are ViewGroups too, so after the count line the rows a list currently holds are
        // walked as well.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
