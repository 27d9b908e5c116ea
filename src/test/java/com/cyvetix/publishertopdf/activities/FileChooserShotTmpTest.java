package com.cyvetix.publishertopdf.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FileChooserShotTmpTest {
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream fos = new FileOutputStream("/tmp/h6-" + name + ".png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); }
    }
    @Test
    public void shots() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File storage = Environment.getExternalStorageDirectory();
        for (String path : new String[]{"Docs/report.pub", "Docs/notes.pdf", "Work/flyer.pub", "Work/budget.docx"}) {
            File file = new File(storage, path); file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[2048]); }
        }
        Activity a = Robolectric.buildActivity(FileChooserListActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        shot(a, "chooser");
        shot(Robolectric.buildActivity(SupportedConversions.class).setup().visible().get(), "supported");
        Activity p = Robolectric.buildActivity(PurchasesActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        shot(p, "purchases");
    }
}
