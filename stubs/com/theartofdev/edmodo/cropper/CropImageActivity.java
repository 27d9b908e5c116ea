// Stand-in for Android-Image-Cropper's crop screen (com.theartofdev.edmodo.cropper.CropImageActivity):
// shows the source image with the crop window (the image less the padding ratio on each side); "Crop" cuts
// that window out, writes it to the cache in the requested format and quality, and returns its file Uri
// (CropImage.getActivityResult). A source that can't be read returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private Bitmap bitmap;
    private Rect cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            // Decoded at full size with EXIF orientation ignored, whereas the library samples
            // large images down and rotates them by EXIF.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        if (bitmap == null) {
            finishWithError(new IOException("not an image: " + source));
            return;
        }
        float padding = intent.getFloatExtra(CropImage.EXTRA_PADDING, 0f);
        int dx = Math.round(bitmap.getWidth() * padding);
        int dy = Math.round(bitmap.getHeight() * padding);
        // The window is fixed, e.g. padding 0.1 on a 1000×800 image gives Rect(100, 80, 900, 720);
        // unlike the library's screen, the user cannot move or resize it.
        cropRect = new Rect(dx, dy, bitmap.getWidth() - dx, bitmap.getHeight() - dy);

        CropImageView imageView = new CropImageView(this);
        imageView.setImage(bitmap, cropRect, intent.getIntExtra(CropImage.EXTRA_BORDER_COLOR, 0xAAFFFFFF));
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void crop() {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(getIntent().getStringExtra(CropImage.EXTRA_FORMAT));
        Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        try {
            File file = File.createTempFile("cropped", format == Bitmap.CompressFormat.JPEG ? ".jpg"
                    : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(format, getIntent().getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
            finish();
        } catch (IOException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, error));
        finish();
    }
}
