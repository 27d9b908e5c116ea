package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.scanner.ScanThreadTest;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerActivityTest.SheetCamera.class)
public class ScannerActivityTest {

    /** The device's camera: its pictures are the test's sheet, as JPEG (Robolectric's are empty). */
    @Implements(Camera.class)
    public static class SheetCamera extends ShadowCamera {
        static byte[] picture;
        static SheetCamera opened;
        @RealObject
        Camera camera;

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            super.setPreviewCallback(callback);
            opened = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** Lets the scan thread, then the UI thread, finish what was sent to them. */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sheetInViewIsCapturedSavedCroppedAndHandedToMainActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        Mat sheet = ScanThreadTest.picture(true);
        SheetCamera.picture = ScanThreadTest.jpeg(sheet);

        // the preview surface comes up (640x480 frames)
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 640);

        // preview frames (NV21: the grey levels, then neutral colour) show the sheet until it is captured
        Mat grey = new Mat();
        Imgproc.cvtColor(sheet, grey, Imgproc.COLOR_BGR2GRAY);
        byte[] luma = new byte[640 * 480];
        grey.get(0, 0, luma);
        byte[] nv21 = Arrays.copyOf(luma, luma.length * 3 / 2);
        Arrays.fill(nv21, luma.length, nv21.length, (byte) 128);
        SheetCamera.opened.invokePreviewCallback(nv21);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detecting_document_layout).getVisibility());
        SheetCamera.opened.invokePreviewCallback(nv21);
        idle();
        SheetCamera.opened.invokePreviewCallback(nv21);
        idle();

        // the straightened sheet (301x341), turned upright, was saved and goes to the crop screen
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri scan = crop.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE");
        assertTrue(scan.getLastPathSegment().matches("Scan-\\d{8}-\\d{6}\\.jpg"));
        Mat saved = Imgcodecs.imread(scan.getPath());
        assertEquals(341, saved.cols(), 8);
        assertEquals(301, saved.rows(), 8);

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ViewGroup cropLayout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        cropLayout.getChildAt(1).performClick();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(new File(Uri.parse(main.getStringExtra("upload_file_intent")).getPath()).length() > 0);
        assertEquals(scan.getLastPathSegment().replace(".jpg", ""), main.getStringExtra("upload_file_name"));
        assertTrue(activity.isFinishing());
    }
}
