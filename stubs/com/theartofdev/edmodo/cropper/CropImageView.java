// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper): shows the image
// with its crop window outlined; holds the Guidelines option and the CropResult the crop screen hands back.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Paint borderPaint = new Paint();
    private Rect cropRect;

    CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    void setImage(Bitmap bitmap, Rect cropRect, int borderColor) {
        this.cropRect = cropRect;
        borderPaint.setColor(borderColor);
        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect != null) {
            RectF window = new RectF(cropRect);
            getImageMatrix().mapRect(window);
            window.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(window, borderPaint);
        }
    }

    /**
     * Only OFF here; the library's Guidelines also has ON_TOUCH and ON, and its view draws an
     * overlay the user can drag rather than a fixed outline.
     */
    public enum Guidelines {
        OFF
    }

    public static class CropResult {

        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
