/*
 * Runs ScannerActivity end to end under Robolectric with a shadowed camera whose pictures are a
 * synthetic sheet JPEG taken from ScanThreadTest. startScanner grants the camera permission,
 * declares a flash and registers a back camera at 90 degrees. It then forces AsyncTasks to run
 * inline, creates the preview surface and reports its size. Tests feed NV21 preview frames or tap
 * buttons, drain the loopers with idle, and check the crop intent, the saved scan, the hand-off to
 * MainActivity and the torch mode. Picked gallery images go through the same crop path, and one
 * with huge bounds must close the scanner.
 */
package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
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
import org.robolectric.shadows.ShadowBitmapFactory;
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
        /**
         * The JPEG bytes every takePicture delivers. startScanner sets them before the activity is
         * built.
         */
        static byte[] picture;
        /**
         * The shadow that last received a preview callback. Tests push frames and read camera
         * parameters through it. It is static because Robolectric creates the shadow, not the
         * test.
         */
        static SheetCamera opened;
        @RealObject
        Camera camera;

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            // The super call lets ShadowCamera store the callback, so invokePreviewCallback can
            // later deliver frames to it.
            super.setPreviewCallback(callback);
            opened = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Hands the sheet picture straight to the JPEG callback. The shutter and raw callbacks
            // are never called.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** Lets the scan thread, then the UI thread, finish what was sent to them. */
    private static void idle() {
        // Any work a background looper posts to the main looper during this loop is run by the
        // final main-looper idle.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the scanner on a back camera held upright, with a torch, and brings up its 640x480 preview. */
    private static ScannerActivity startScanner() {
        return startScanner(null);
    }

    /**
     * With a null launch intent Robolectric builds the activity with its default intent. The
     * ACTION_VIEW test passes its own.
     */
    private static ScannerActivity startScanner(Intent launch) {
        // Loads OpenCV's native library, which previewFrame and ScanThreadTest's images need
        // before any Mat is made.
        OpenCVLoader.initDebug();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A new CameraInfo faces back by default. Orientation 90 describes a sensor mounted as on
        // a phone held upright.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same encoded sheet later serves as the content of a picked image.
        SheetCamera.picture = ScanThreadTest.jpeg(ScanThreadTest.picture(true));
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, launch).setup().get();

        // Robolectric's SurfaceView never creates a surface by itself. The test calls every
        // registered surfaceCreated itself, then reports a surface 480 wide and 640 high.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 640);
        return activity;
    }

    /** A preview frame of the sheet, NV21: its grey levels, then neutral colour. */
    private static byte[] previewFrame() {
        Mat grey = new Mat();
        Imgproc.cvtColor(ScanThreadTest.picture(true), grey, Imgproc.COLOR_BGR2GRAY);
        // 640*480 = 307200 luma bytes, one per pixel. grey.get fills them row by row, so the sheet
        // picture must be 640x480 and single-channel after conversion.
        byte[] luma = new byte[640 * 480];
        grey.get(0, 0, luma);
        // NV21 adds half as much again for interleaved V/U samples at quarter resolution:
        // 307200*3/2 = 460800 bytes. Filling the chroma with 128 leaves every pixel without
        // colour.
        byte[] nv21 = Arrays.copyOf(luma, luma.length * 3 / 2);
        Arrays.fill(nv21, luma.length, nv21.length, (byte) 128);
        return nv21;
    }

    /** Crops in the crop screen the scanner opened, and returns what the scanner then started. */
    private static Intent crop(ScannerActivity activity, Intent crop) {
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Takes the first child of the crop screen's content view and clicks its second child as
        // the crop action. This relies on the library's layout order.
        ViewGroup cropLayout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        cropLayout.getChildAt(1).performClick();
        // Robolectric does not pass results between activities, so the cropper's result code and
        // intent are handed to the scanner by hand.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sheetInViewIsCapturedSavedCroppedAndHandedToMainActivity() {
        ScannerActivity activity = startScanner();

        // preview frames show the sheet until it is captured
        SheetCamera.opened.invokePreviewCallback(previewFrame());
        idle();
        // The crop intent is only checked after the third frame in a row.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detecting_document_layout).getVisibility());
        SheetCamera.opened.invokePreviewCallback(previewFrame());
        idle();
        SheetCamera.opened.invokePreviewCallback(previewFrame());
        idle();

        // the straightened sheet (301x341), turned upright, was saved and goes to the crop screen
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri scan = crop.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE");
        // The name must be "Scan-" followed by eight digits, a dash, six digits and ".jpg".
        assertTrue(scan.getLastPathSegment().matches("Scan-\\d{8}-\\d{6}\\.jpg"));
        Mat saved = Imgcodecs.imread(scan.getPath());
        // With a delta of 8, any width from 333 to 349 and any height from 293 to 309 passes.
        assertEquals(341, saved.cols(), 8);
        assertEquals(301, saved.rows(), 8);

        Intent main = crop(activity, crop);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity receives the cropped file as a URI string and the scan name without ".jpg".
        // The scanner must finish, and the uncropped scan file must be deleted.
        assertTrue(new File(Uri.parse(main.getStringExtra("upload_file_intent")).getPath()).length() > 0);
        assertEquals(scan.getLastPathSegment().replace(".jpg", ""), main.getStringExtra("upload_file_name"));
        assertTrue(activity.isFinishing());
        assertFalse(new File(scan.getPath()).exists());
    }

    @Test
    public void firstTapStopsAutoCaptureAndSecondTapCaptures() {
        ScannerActivity activity = startScanner();

        // After the first tap, three sheet frames must start nothing. The second tap then captures
        // through SheetCamera.takePicture.
        activity.findViewById(R.id.take_picture_button).performClick();
        for (int i = 0; i < 3; i++) {
            SheetCamera.opened.invokePreviewCallback(previewFrame());
            idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.findViewById(R.id.take_picture_button).performClick();
        idle();
        assertEquals(CropImageActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void scannerOpenedWithAnotherActionSavesTheScanForCropping() {
        // Launched with ACTION_VIEW instead of the default intent. Two taps must still save a
        // non-empty scan for cropping.
        ScannerActivity activity = startScanner(new Intent(Intent.ACTION_VIEW));

        activity.findViewById(R.id.take_picture_button).performClick();
        activity.findViewById(R.id.take_picture_button).performClick();
        idle();
        Uri scan = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE");
        assertTrue(new File(scan.getPath()).length() > 0);
    }

    @Test
    public void torchTogglesWithItsButton() {
        ScannerActivity activity = startScanner();
        // The torch starts on, and each flash button click switches between off and torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, SheetCamera.opened.camera.getParameters().getFlashMode());

        activity.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, SheetCamera.opened.camera.getParameters().getFlashMode());
        activity.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, SheetCamera.opened.camera.getParameters().getFlashMode());
    }

    @Test
    public void pickedImageIsScannedInsteadAndKeepsItsName() {
        ScannerActivity activity = startScanner();
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/sheet.jpg");
        // The picked URI serves the same JPEG bytes as the camera, so scanning receives a real
        // image.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(SheetCamera.picture));

        activity.findViewById(R.id.media_picture_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the picked URI as the picker's result. The upload name must become its last path
        // segment, "sheet.jpg".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        Intent main = crop(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
        assertEquals("sheet.jpg", main.getStringExtra("upload_file_name"));
    }

    @Test
    public void pickedImageTooLargeToDecodeClosesTheScanner() {
        ScannerActivity activity = startScanner();
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/huge.jpg");
        // Only the bounds are hinted: 46000*46000 = 2,116,000,000 pixels. The test expects the
        // scanner to finish rather than scan.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 46000, 46000); // 8 GB of pixels

        activity.findViewById(R.id.media_picture_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertTrue(activity.isFinishing());
    }
}
