/*
 * Launches MainActivity under Robolectric on a 360x640dp xhdpi screen and checks that the toolbar,
 * the conversions tap-info view and the animated button are visible. It then draws the whole
 * window into a bitmap and writes it as a PNG under target/screenshots. Native graphics mode lets
 * the draw call rasterise real pixels.
 */
package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyvetix.publishertopdf.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app on its main screen and saves target/screenshots/main.png (mvn -B test -Dtest=MainActivityStartTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityStartTest {

    @Test
    public void startsOnTheMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tap_info_conversions).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_animated).getVisibility());

        // 720x1280 pixels is the configured 360x640dp at xhdpi's scale of 2, so the bitmap matches
        // the screen.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Measuring and laying out the decor view at exactly the bitmap size before drawing makes
        // it fill the whole bitmap, whatever size the window gave it.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        // mkdirs returns false when the directory already exists, so its result is ignored. If the
        // directory cannot be made, opening the stream fails the test instead.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // compress returns false if the PNG could not be written. The quality of 100 has no
            // effect for PNG, which is lossless.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
    }
}
