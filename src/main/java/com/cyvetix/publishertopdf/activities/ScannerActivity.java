/*
 * Runs a camera-based document scanner: live preview frames, and full pictures from the shutter,
 * auto-capture or the image picker, go to a background ScanThread that finds a document. A found
 * document is saved as a JPEG by SaveScanTask, opened in a crop screen, and the cropped image is
 * handed to MainActivity for upload. Camera setup follows the lifecycle: onResume checks
 * permission and opens the camera, the surface callback sizes and starts the preview, and onPause
 * releases it. The flags frameBusy, focusReady, focusArmed and captureQueued are shared by the
 * preview callback, the shutter button and the scan thread callbacks, and decide which frames are
 * analysed.
 */
package com.cyvetix.publishertopdf.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.scanner.HUDCanvasView;
import com.cyvetix.publishertopdf.scanner.ScanFrame;
import com.cyvetix.publishertopdf.scanner.ScanThread;
import com.cyvetix.publishertopdf.scanner.DetectedDocument;
import com.crashlytics.android.Crashlytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Implements ScanListener so the scan thread can report back; those callbacks wrap view changes in
 * runOnUiThread, since they may arrive off the UI thread.
 */
public class ScannerActivity extends AppCompatActivity implements ScanThread.ScanListener {

    static {
        // Runs once when the class loads, so the native OpenCV library is present before any Mat
        // or Imgproc call in this class.
        OpenCVLoader.initDebug();
    }

    private Camera camera;
    private File scanDirectory;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * True once the preview has started or the last picture has arrived; takePicture clears it so
     * a second capture can't start while one is in flight.
     */
    private boolean captureReady;
    private boolean flashOn;
    private ImageView flashIcon;
    private FrameLayout takePictureButton, flashButton, mediaPickerButton, overlayFrame;
    /**
     * Last picked image re-encoded as JPEG by LoadImageTask; the same bytes are loaded into the
     * Mat sent to the scan thread.
     */
    private byte[] imageBytes;
    /**
     * pickedUri is set only on the picker path and cleared when the crop fails or is closed;
     * scanFilePath is the external JPEG written by processDocument and deleted after the crop
     * screen returns.
     */
    private String pickedUri, scanFilePath;
    private Uri imageUri;
    private FrameLayout cameraFrame, flashFrame, mediaFrame;
    /**
     * Width over height of the chosen preview size; surfaceChanged sets it before
     * pickSizeMatchingAspect reads it, so that call order must hold.
     */
    private float previewAspectRatio;
    private HUDCanvasView hudView;
    private LinearLayout detectingLayout, processingLayout;
    private ScanThread scanThread;
    private Handler handler;
    /**
     * Set when a preview frame is handed to the scan thread and cleared in onFrameProcessed, so at
     * most one preview frame is analysed at a time.
     */
    private boolean frameBusy;
    /**
     * Set by the first shutter tap; a second tap while set starts the capture, and it is cleared
     * when a capture starts, the camera opens or a scan is saved.
     */
    private boolean focusArmed;
    /**
     * Set by the second shutter tap; while set, preview frames stop going to the scan thread until
     * SaveScanTask clears it.
     */
    private boolean captureQueued;
    /**
     * False while continuous autofocus is moving the lens; preview frames are only analysed while
     * it is true.
     */
    private boolean focusReady;
    /**
     * Set when an image comes back from the picker; onResume runs after onActivityResult, so
     * openCamera sees it, keeps the camera closed, shows the processing views and clears it.
     */
    private boolean openedFromPicker;
    private SurfaceHolder.Callback surfaceCallback;

    /**
     * Created on first use and kept for later shutter sounds.
     */
    private MediaPlayer shutterPlayer = null;
    /**
     * The colon-separated date layout used by the EXIF DateTime tags.
     */
    private SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles the crop screen opened by SaveScanTask.onPostExecute, which reports back through
        // CropImage.getActivityResult.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("upload_file_intent", result.getUri().toString());
                    // Upload name order: the picked file's display name, else the scan file's base
                    // name without extension (for example "/x/App/Scan-a.jpg" gives "Scan-a"),
                    // else the same cut applied to the cropped output URI.
                    if (pickedUri != null && getFileName(Uri.parse(pickedUri)) != null) {
                        intent.putExtra("upload_file_name", getFileName(Uri.parse(pickedUri)));
                    } else if (scanFilePath != null) {
                        intent.putExtra("upload_file_name", scanFilePath.substring(scanFilePath.lastIndexOf("/") + 1, scanFilePath.lastIndexOf(".")));
                    } else {
                        intent.putExtra("upload_file_name", result.getUri().toString().substring(result.getUri().toString().lastIndexOf("/") + 1, result.getUri().toString().lastIndexOf(".")));
                    }
                    // CLEAR_TOP with NEW_TASK brings MainActivity forward and removes activities
                    // above it, and finish() then closes this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                pickedUri = null;
            } else if (resultCode == Activity.RESULT_CANCELED) {//activity closed
                pickedUri = null;
            }

            // The scan JPEG is no longer needed once cropping has ended, whatever the result;
            // File.delete on the directory only succeeds if it is empty.
            if (scanFilePath != null) {
                new File(scanFilePath).delete();
                scanDirectory.delete();
            }
        }

        // Request 106 is the image picker started by mediaPickerButton; the chosen URI is decoded
        // off the UI thread by LoadImageTask.
        if (resultCode == Activity.RESULT_OK && requestCode == 106 && data != null) {
            openedFromPicker = true;
            showProcessingViews();
            imageUri = data.getData();
            pickedUri = imageUri.toString();
            new LoadImageTask().execute();
        } else if (resultCode != Activity.RESULT_OK && requestCode == 106 && data != null) {
            Toast.makeText(this, getResources().getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_scanner);

        // Created on the UI thread and handed to ScanThread along with the HUD view it draws on.
        handler = new Handler();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        hudView = findViewById(R.id.hud);

        takePictureButton = findViewById(R.id.take_picture_button);
        flashButton = findViewById(R.id.flash_button);
        mediaPickerButton = findViewById(R.id.media_picture_button);

        flashIcon = findViewById(R.id.flash_image);
        detectingLayout = findViewById(R.id.detecting_document_layout);
        processingLayout = findViewById(R.id.processing_document_layout);
        ImageView colorImage = findViewById(R.id.color_image);

        cameraFrame = findViewById(R.id.camera_frame);
        flashFrame = findViewById(R.id.flash_frame);
        mediaFrame = findViewById(R.id.media_frame);

        // The scan thread is started here and stopped only in onDestroy, so it outlives
        // onPause/onResume camera cycles.
        scanThread = new ScanThread(handler, hudView);
        scanThread.setListener(this);
        scanThread.start();
        scanThread.getLooper();

        overlayFrame = findViewById(R.id.frame_overlay);

        surfaceCallback = new SurfaceHolder.Callback() {
            // Picks the largest preview size, sizes the view to its aspect ratio, picks a picture
            // size of the same ratio, chooses a focus mode and starts the preview; it does nothing
            // until openCamera has set camera.
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (camera == null) {
                    return;
                }

                Camera.Parameters localParameters = camera.getParameters();
                Camera.Size optimalPreviewSize = pickLargestPreviewSize(localParameters.getSupportedPreviewSizes(), width, height);
                localParameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
                // Example: a 1920x1080 preview gives 1920/1080 ≈ 1.778, which
                // pickSizeMatchingAspect then matches against the picture sizes.
                previewAspectRatio = optimalPreviewSize.width / (float) optimalPreviewSize.height;

                Camera.Size optimalPictureSize = pickSizeMatchingAspect(localParameters.getSupportedPictureSizes(), width, height);
                localParameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
                // Sizes are applied first so the focus modes below are read from parameters that
                // already hold them.
                camera.setParameters(localParameters);

                // set auto-focus
                List<String> FocusModes = camera.getParameters().getSupportedFocusModes();
                // Continuous-video focus is preferred and plain auto is the fallback; with
                // neither, the mode is left unchanged.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                    boolean foundContinuousFocus = false;
                    for (int i = 0; i < FocusModes.size(); i++) {
                        if (FocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            localParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            foundContinuousFocus = true;
                            break;
                        }
                    }
                    if (!foundContinuousFocus) {
                        for (int i = 0; i < FocusModes.size(); i++) {
                            if (FocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                localParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                break;
                            }
                        }
                    }
                } else {
                    // Without autofocus hardware no focus-move callbacks arrive, so frames would
                    // never be analysed unless focusReady starts true.
                    focusReady = true;
                }

                try {
                    camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                        @Override
                        public void onAutoFocusMoving(boolean start, Camera camera) {
                            // start is true while the lens moves, so frames are skipped during
                            // refocusing.
                            focusReady = !start;
                        }
                    });
                } catch (Exception localException2) {
                    Crashlytics.logException(localException2);
                }

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int widthPixels = displaymetrics.widthPixels;
                // Height is width times the preview ratio, which treats the preview as rotated to
                // portrait: a 1080-pixel-wide screen with a 1920x1080 preview gets a 1080x1920
                // view.
                int heightPixels = (int) (widthPixels * previewAspectRatio);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPixels, heightPixels);
                surfaceView.setLayoutParams(params);
                // The HUD overlay takes the same size as the preview so its drawing lines up with
                // the camera image.
                hudView.setLayoutParams(surfaceView.getLayoutParams());

                camera.setParameters(localParameters);
                try {
                    camera.startPreview();
                } catch (Exception localException1) {
                    // If the preview can't start, the camera is released and cleared so later null
                    // checks skip camera work.
                    camera.release();
                    camera = null;
                }
                captureReady = true;
            }

            // Attaches the preview to the surface and starts with the torch on, matching the flash
            // button's look to that state.
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (camera != null) {
                        camera.setPreviewDisplay(surfaceHolder);
                        setFlashEnabled(true);
                        flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_rounded_shape_clicked));
                        flashIcon.setImageResource(R.drawable.ic_flash_on_black_48dp);
                        flashOn = true;
                    }
                } catch (Exception localException) {
                    Log.e("CameraApp", "Error setting up preview display", localException);
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview only; the camera itself is released in onPause.
                if (camera != null) {
                    camera.stopPreview();
                }
            }
        };
        surfaceHolder.addCallback(surfaceCallback);

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two-step shutter: the first tap only sets focusArmed, which changes the flag the
                // preview frames carry to the scan thread; the second tap captures.
                if (!focusArmed) {
                    focusArmed = true;
                } else {
                    captureQueued = true;
                    takePicture();
                }
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button look, flashOn and the torch are changed together so the button always
                // shows the torch state.
                if (!flashOn) {
                    flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_rounded_shape_clicked));
                    flashIcon.setImageResource(R.drawable.ic_flash_on_black_48dp);
                    flashOn = true;
                    setFlashEnabled(flashOn);
                } else {
                    flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_rounded_shape));
                    flashIcon.setImageResource(R.drawable.ic_flash_off_black_48dp);
                    flashOn = false;
                    setFlashEnabled(flashOn);
                }
            }
        });

        mediaPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens any openable image; the result comes back to onActivityResult under
                // request 106.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 106);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Ends the background scan thread along with the activity.
        super.onDestroy();
        scanThread.quit();
        Log.i("CameraApp", "Background thread destroyed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview callback is removed before release so no frame callback runs against a
            // released camera, and camera is cleared so onResume opens a new one.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 203 is the code passed to requestPermissions in checkCameraPermission; on grant the
        // activity restarts itself so the new instance opens the camera from onResume.
        if (requestCode == 203) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                finish();
                startActivity(new Intent(this, ScannerActivity.class));
            } else {
                Toast.makeText(this, getString(R.string.permission_camera_denied), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume because onPause released the camera; it either opens it again or
        // asks for permission.
        checkCameraPermission();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the screen to the live-camera controls each time the activity becomes visible.
        showPreviewViews();

        IntentFilter intentFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        // Only senders holding the named permission reach the receiver; it is registered here and
        // unregistered in onStop, so it is active only while visible.
        registerReceiver(resultReceiver, intentFilter, "com.cyvetix.publishertopdf.PRIVATE", null);
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(resultReceiver);
    }

    private void checkCameraPermission() {
        // Without permission, an explanation dialog comes first and the system request is made
        // only from its button; with permission the camera opens at once.
        if (ContextCompat.checkSelfPermission((this), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogLayout = inflater.inflate(R.layout.camera_dialog_info, null);

            final AlertDialog dialog = new AlertDialog
                    .Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setView(dialogLayout)
                    .setPositiveButton(getString(R.string.ok_i_understand), null)
                    .create();

            // The dialog can't be dismissed by back or outside taps, so the only way on is the
            // button that requests the permission.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Button buttonConfirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(ScannerActivity.this, new String[]{Manifest.permission.CAMERA}, 203);
                    dialog.dismiss();
                }
            });
        } else {
            openCamera();
        }
    }

    private void showPreviewViews() {
        processingLayout.setVisibility(View.GONE);
        overlayFrame.setVisibility(View.GONE);
        flashFrame.setVisibility(View.VISIBLE);
        mediaFrame.setVisibility(View.VISIBLE);
        cameraFrame.setVisibility(View.VISIBLE);
    }

    private void playShutterSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A notification volume of zero counts as silent mode, so no click is played.
        switch (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)) {
            case 0: // silent
                // do nothing
                break;
            default:
                if (shutterPlayer == null) {
                    shutterPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                }
                // MediaPlayer.create returns null when the sound can't be loaded, so the start is
                // guarded.
                if (shutterPlayer != null) {
                    shutterPlayer.start();
                }
                break;
        }
    }

    /**
     * Hides the camera controls, shows the processing overlay and turns the torch off; used when a
     * capture, a pick or a save begins.
     */
    private void showProcessingViews() {
        processingLayout.setVisibility(View.VISIBLE);
        overlayFrame.setVisibility(View.VISIBLE);
        flashFrame.setVisibility(View.GONE);
        mediaFrame.setVisibility(View.GONE);
        cameraFrame.setVisibility(View.GONE);
        setFlashEnabled(false);
    }

    /**
     * Called from the shutter button and from onAutoCapture; returns false without doing anything
     * when a capture is already in flight or the preview isn't ready.
     */
    public boolean takePicture() {
        if (captureReady){
            // The view swap goes through runOnUiThread because onAutoCapture may call this from
            // the scan thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideDetectingLayout();
                    showProcessingViews();
                }
            });
            // Cleared before takePicture so a repeat call during the capture returns false;
            // pictureCallback sets it again.
            captureReady = false;
            try {
                focusArmed = false;
                camera.takePicture(null, null, pictureCallback);
            } catch (RuntimeException e) {
                Toast.makeText(this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the preview surface again and re-registers the same surface callback; openCamera uses
     * it when surfaceView is null.
     */
    public void reinitSurfaceView() {
        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setVisibility(View.VISIBLE);
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            playShutterSound();
            Camera.Size pictureSize = camera.getParameters().getPictureSize();
            Mat mat = new Mat(new Size(pictureSize.width, pictureSize.height), CvType.CV_8UC1);
            mat.put(0, 0, data);

            ScanFrame frame = new ScanFrame(mat, false, true, true);
            scanThread.sendFrame(2, frame);
            captureReady = true;
        }
    };

    public void openCamera() {
        // When returning from the picker the camera stays closed, since the picked image is
        // already being processed.
        if (!openedFromPicker) {
            if (surfaceView == null){
                reinitSurfaceView();
            }
            focusArmed = false;
            try {
                camera = Camera.open();
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        // Preview frames are in NV21 format: a full-size luma plane followed by
                        // half as many chroma bytes.
                        Camera.Size previewSize = camera.getParameters().getPreviewSize();
                        // After a queued capture the detecting hint is hidden on every frame, and
                        // no further preview frames are analysed.
                        if (captureQueued){
                            hideDetectingLayout();
                        }

                        if (focusReady && !frameBusy && !captureQueued) {
                            frameBusy = true;

                            // NV21 needs height × 1.5 rows: a 640x480 preview gives a 640-column,
                            // 720-row Mat of 460800 bytes, exactly the buffer size.
                            Mat yuv = new Mat(new Size(previewSize.width, previewSize.height * 1.5), CvType.CV_8UC1);
                            yuv.put(0, 0, data);

                            Mat mat = new Mat(new Size(previewSize.width, previewSize.height), CvType.CV_8UC4);
                            Imgproc.cvtColor(yuv, mat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                            // The YUV Mat is freed at once; the RGBA Mat goes to the scan thread
                            // inside the ScanFrame.
                            yuv.release();

                            // The second argument is true until the shutter has been tapped once.
                            ScanFrame frame = new ScanFrame(mat, !focusArmed, true, true);
                            scanThread.sendFrame(1, frame);
                        }
                    }
                });
                // Camera 0 is the one Camera.open() returns by default.
                setCameraDisplayOrientation(this, 0, camera);
            } catch (RuntimeException localRuntimeException) {
                // Failure to open the camera, for example when it is busy, closes the screen.
                finish();
            }
        } else {
            showProcessingViews();
            openedFromPicker = false;
        }
    }

    /**
     * Computes the preview rotation from the sensor orientation and the display rotation. Back
     * camera: (360 + orientation − rotation) % 360, e.g. sensor 90 in portrait (0) gives 90. Front
     * camera mirrors: (360 − (orientation + rotation) % 360) % 360, e.g. sensor 270 at 0 gives 90.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (360 - (info.orientation + degrees) % 360) % 360;
            camera.setDisplayOrientation(result);
        } else {
            int result = (360 + info.orientation - degrees) % 360;
            camera.setDisplayOrientation(result);
        }
    }

    /**
     * Redraws the HUD from the UI thread after the scan thread has updated it.
     */
    public void invalidateOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hudView.invalidate();
            }
        });
    }

    /**
     * Returns the torch state it set, and false when the device has no flash, the camera is closed
     * or setting parameters fails.
     */
    public boolean setFlashEnabled(boolean enabled) {
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (camera != null) {
                try {
                    Camera.Parameters localParameters = camera.getParameters();
                    localParameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(localParameters);
                    return enabled;
                } catch (Exception localException) {
                    Crashlytics.logException(localException);
                    return false;
                }
            }
        }
        return false;
    }

    // Largest size whose aspect ratio equals the preview's; falls back to the first size
    private Camera.Size pickSizeMatchingAspect(List<Camera.Size> sizes, int surfaceWidth, int surfaceHeight) {
        // The first size starts as the answer, but counts as a match, with its area as the best so
        // far, only when its ratio equals the preview's. Example: preview 1.778 and sizes
        // 4000x3000, 3840x2160, 1920x1080 give 3840x2160, the largest 16:9 size.
        Camera.Size bestSize = sizes.get(0);
        int width = bestSize.width;
        int height = bestSize.height;
        float firstRatio = (float) width / height;
        int areaMax = 0;
        int area = width * height;
        if (firstRatio == this.previewAspectRatio) {
            areaMax = area;
        }
        Iterator<Camera.Size> localIterator = sizes.iterator();
        while (localIterator.hasNext()) {
            Camera.Size size = localIterator.next();
            width = size.width;
            height = size.height;
            float sizeRatio = (float) width / height;
            if (sizeRatio == this.previewAspectRatio) {
                area = width * height;
                if (area > areaMax) {
                    bestSize = size;
                    areaMax = area;
                }
            }
        }
        return bestSize;
    }

    /**
     * Picks the largest area among the supported preview sizes; aspect ratio and surface size play
     * no part.
     */
    private Camera.Size pickLargestPreviewSize(List<Camera.Size> sizes, int surfaceWidth, int surfaceHeight) {
        Camera.Size optimalPreviewSize = sizes.get(0);
        int areaMax = optimalPreviewSize.width * optimalPreviewSize.height;
        for (Camera.Size size : sizes) {
            int area = size.width * size.height;
            if (area > areaMax) {
                areaMax = area;
                optimalPreviewSize = size;
            }
        }
        return optimalPreviewSize;
    }

    /**
     * Decodes a picked image off the UI thread and sends it to the scan thread like a full camera
     * picture.
     */
    public class LoadImageTask extends AsyncTask<Void, Void, Void> {

        public LoadImageTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The bitmap is re-encoded as JPEG at quality 80, and those bytes go into a
                // single-channel Mat sized by the bitmap's width and height.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                imageBytes = stream.toByteArray();

                Mat mat = new Mat(new Size(bitmap.getWidth(), bitmap.getHeight()), CvType.CV_8UC1);
                mat.put(0, 0, imageBytes);

                ScanFrame frame = new ScanFrame(mat, false, true, true);
                scanThread.sendFrame(2, frame);
            } catch (Throwable e) {
                // A failed decode, running out of memory included, reports on the UI thread and
                // closes the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScannerActivity.this, getResources().getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Repeats the processing view switch already done in onActivityResult, so the overlay
            // shows however the task was started.
            showProcessingViews();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    @Override
    public void onFrameProcessed() {
        frameBusy = false;
        invalidateOverlay();
    }

    @Override
    public void onDocumentDetected(DetectedDocument doc) {
        final DetectedDocument document = doc;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SaveScanTask().execute(document);
            }
        });
    }

    @Override
    public void showDetectingLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detectingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onAutoCapture() {
        takePicture();
    }


    @Override
    public void hideDetectingLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detectingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Writes the detected document to a JPEG in the background, then opens the crop screen on that
     * file.
     */
    public class SaveScanTask extends AsyncTask<DetectedDocument, Void, Void> {
        public SaveScanTask() {
            super();
        }

        @Override
        protected Void doInBackground(DetectedDocument... params) {
            processDocument(params[0]);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the shutter state so, back on the camera, the first tap only arms again and
            // preview frames are analysed once more.
            focusArmed = false;
            captureQueued = false;
            showProcessingViews();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Opens the crop screen on the saved scan; its result returns to onActivityResult
            // under 203 and leads to MainActivity.
            CropImage.activity(Uri.fromFile(new File(scanFilePath)))
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setAllowRotation(true)
                    .setAllowCounterRotation(true)
                    .setAllowFlipping(false)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setOutputCompressQuality(90)
                    .setInitialCropWindowPaddingRatio(0.05f)
                    .setBorderLineColor(ContextCompat.getColor(ScannerActivity.this, R.color.gray_border))
                    .setBorderCornerColor(ContextCompat.getColor(ScannerActivity.this, R.color.gray_border))
                    .setGuidelinesColor(ContextCompat.getColor(ScannerActivity.this, R.color.gray_border))
                    .start(ScannerActivity.this);
        }

        public void processDocument(DetectedDocument document) {
            // Uses the processed image when the scan thread produced one, else the original frame.
            Mat processedImage = document.processed;
            if (processedImage == null) {
                processedImage = document.original;
            }

            Intent intent = getIntent();
            // A launch intent with no action is given ACTION_IMAGE_CAPTURE and processed again, so
            // a plain launch always takes the capture branch.
            if (intent.getAction() != null) {
                Uri savedUri = null;
                boolean createdTemp = false;
                String uriStr;
                if (intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    // Capture branch: the final path is external storage/app
                    // name/Scan-timestamp.jpg, kept in scanFilePath; the image is first written to
                    // a cache temp file.
                    scanDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name));
                    if (!scanDirectory.exists()) {
                        scanDirectory.mkdir();
                    }

                    uriStr = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/Scan-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".jpg";
                    scanFilePath = uriStr;
                    savedUri = Uri.fromFile(new File(uriStr));

                    try {
                        File f = File.createTempFile("onsFile", ".jpg", getCacheDir());
                        uriStr = f.getPath();
                        createdTemp = true;
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        // Without a temp file nothing is written and scanFilePath keeps the path
                        // of a file that was never made.
                        return;
                    }

                } else {
                    scanDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name));
                    if (!scanDirectory.exists()) {
                        scanDirectory.mkdir();
                    }

                    uriStr = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/Scan-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".jpg";
                    scanFilePath = uriStr;
                }

                // rotate the image by transposing and flipping it
                Mat transposed = new Mat(Double.valueOf(processedImage.size().width).intValue(), Double.valueOf(processedImage.size().height).intValue(), CvType.CV_8UC4);
                Core.flip(processedImage.t(), transposed, 1);

                Imgcodecs.imwrite(uriStr, transposed);

                transposed.release();
                // Frees the document's Mats once the JPEG is written; the document must not be
                // used after this.
                document.release();

                try {
                    // Tags the written JPEG with a user comment, software name and the current
                    // time as capture and digitising time; a tagging failure is logged and the
                    // file is kept untagged.
                    ExifInterface exif = new ExifInterface(uriStr);
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "Generated using " + getString(R.string.app_name));
                    Calendar cal = Calendar.getInstance();
                    String currentDateTimeStr = exifDateFormat.format(cal.getTime().getTime());
                    exif.setAttribute(ExifInterface.TAG_DATETIME, currentDateTimeStr);
                    exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, currentDateTimeStr);
                    exif.setAttribute(ExifInterface.TAG_SOFTWARE, getString(R.string.app_name));
                    exif.saveAttributes();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }

                // The tagged temp file is copied in 1 KB chunks through the content resolver to
                // the external scan path.
                if (createdTemp) {
                    FileInputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(uriStr);
                        out = getContentResolver().openOutputStream(savedUri);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScannerActivity.this, getResources().getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        finish();
                    } finally {
                        try {
                            in.close();
                            out.close();
                        } catch (Exception e) {
                            finish();
                            Crashlytics.logException(e);
                        }
                    }
                }

                // The temp file is removed after the copy and the launch intent is returned as the
                // activity result.
                if (createdTemp) {
                    new File(uriStr).delete();
                    setResult(Activity.RESULT_OK, intent);
                }

            } else {
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                processDocument(document);
            }
        }
    }

    /**
     * Reads the display name from the content resolver; when no cursor comes back, it falls back
     * to the last path segment with "%20" turned into spaces, e.g. ".../my%20scan.jpg" gives "my
     * scan.jpg".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri != null) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Throwable t) {
                // A failed query with an open cursor returns whatever name was read so far, which
                // may be null.
                if (cursor != null) {
                    cursor.close();
                    return result;
                }
                String filepath = uri.toString();
                return filepath.substring(filepath.lastIndexOf('/') + 1).replaceAll("%20", " ");
            }
            if (cursor != null) {
                cursor.close();
            } else {
                String filepath = uri.toString();
                result = filepath.substring(filepath.lastIndexOf('/') + 1).replaceAll("%20", " ");
            }
        }
        return result;
    }

    /**
     * Marks matching ordered broadcasts as canceled while this screen is visible.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };
}
