// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper): builds the Intent for
// the crop screen (CropImageActivity), starts it for a result, and reads the cropped image's Uri back.
// Options this small screen does not offer (guidelines, rotation, flipping, corner and guideline colours)
// are accepted and have no effect.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_FORMAT = "CROP_IMAGE_EXTRA_FORMAT";
    static final String EXTRA_QUALITY = "CROP_IMAGE_EXTRA_QUALITY";
    static final String EXTRA_PADDING = "CROP_IMAGE_EXTRA_PADDING";
    static final String EXTRA_BORDER_COLOR = "CROP_IMAGE_EXTRA_BORDER_COLOR";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        // Only the cropped Uri and error come back here; the library's result, read as one
        // parcelable, also holds the crop points, rectangle and rotation.
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private int quality = 90;
        private float padding = 0.1f;
        private int borderColor = 0xAAFFFFFF;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allowCounterRotation) {
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            this.quality = quality;
            return this;
        }

        // Share of the image's width and height left outside the crop window on each side.
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            // No range check here; the library rejects a ratio below 0 or from 0.5 up when the
            // crop screen is started.
            this.padding = ratio;
            return this;
        }

        public ActivityBuilder setBorderLineColor(int color) {
            this.borderColor = color;
            return this;
        }

        public ActivityBuilder setBorderCornerColor(int color) {
            return this;
        }

        public ActivityBuilder setGuidelinesColor(int color) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_FORMAT, format.name())
                    .putExtra(EXTRA_QUALITY, quality)
                    .putExtra(EXTRA_PADDING, padding)
                    .putExtra(EXTRA_BORDER_COLOR, borderColor);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult extends CropImageView.CropResult {

        ActivityResult(Uri uri, Exception error) {
            super(uri, error);
        }
    }
}
