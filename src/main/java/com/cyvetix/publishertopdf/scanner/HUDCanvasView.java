package com.cyvetix.publishertopdf.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cyvetix.publishertopdf.R;

import org.opencv.core.Point;
import org.opencv.core.Size;

/**
 * Overlay over the camera preview that draws the outline of the document the scan thread found in
 * the last preview frame.
 */
public class HUDCanvasView extends View {

    private Point[] outline;
    private Size frameSize;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HUDCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.hud_fill));
        borderPaint.setColor(ContextCompat.getColor(context, R.color.hud_border));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the corners to draw, in the coordinates of a frame of the given size, or null for none;
     * the view shows them after its next invalidate.
     */
    public void setOutline(Point[] outline, Size frameSize) {
        this.outline = outline;
        this.frameSize = frameSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (outline == null) {
            return;
        }
        // Camera frames are landscape and the preview shows them turned 90° clockwise, so a frame
        // point (x, y) is drawn at (frame height - y, x), scaled to the view.
        float scaleX = getWidth() / (float) frameSize.height;
        float scaleY = getHeight() / (float) frameSize.width;
        Path path = new Path();
        for (int i = 0; i < outline.length; i++) {
            float x = (float) (frameSize.height - outline[i].y) * scaleX;
            float y = (float) outline[i].x * scaleY;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, borderPaint);
    }
}
