package com.cyvetix.publishertopdf.activities;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.os.Looper;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.scanner.HUDCanvasView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScannerShotTmpTest {
    @Test
    public void shot() throws Exception {
        OpenCVLoader.initDebug();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().visible().get();
        HUDCanvasView hud = activity.findViewById(R.id.hud);
        hud.setOutline(new Point[]{new Point(170, 60), new Point(470, 80), new Point(450, 420), new Point(190, 400)}, new Size(640, 480));
        activity.findViewById(R.id.detecting_document_layout).setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/h8-scanner.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
