/*
 * A single Matrix positions the image. applyZoom rebuilds it from scratch out of the fit type, the
 * zoom and the focus fraction. Pinch gestures change it step by step by scaling around the
 * fingers, and one-finger moves pan it. After every change keepInView clamps it so no empty edge
 * shows. The internal touch handler takes every event, then forwards it to the listener given to
 * setOnTouchListener.
 */
package com.cyvetix.publishertopdf.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The zoomable image of the PDF viewer: an ImageView that zooms with two fingers and pans with one
 * while zoomed. A listener set with setOnTouchListener (the page swipe) still gets every touch.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Zoom is clamped to 1..4 both when pinching and in setZoom.
     */
    private static final float MAX_ZOOM = 4F;

    /**
     * The view shows this matrix because the constructor sets ScaleType.MATRIX.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private OnTouchListener userTouchListener;
    private ScaleType fitType = ScaleType.FIT_CENTER;
    // 1 shows the whole image as fitType places it
    private float zoom = 1F;
    /**
     * These are fractions of the image size and are read only by applyZoom, so a resize re-centres
     * on the last setZoom focus rather than on where a pinch left the image.
     */
    private float focusX = 0.5F;
    private float focusY = 0.5F;
    /**
     * These are updated on every event, so each move pans by the distance from the previous event,
     * not from the touch-down.
     */
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, at zoom 3 a scale factor of 1.5 gives 4.5, which is clamped to 4,
                // and the matrix is scaled by 4/3 around the fingers.
                float newZoom = Math.max(1F, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                keepInView();
                return true;
            }
        });
        // The superclass gets the internal handler, and the override below only stores the
        // caller's listener, so the handler cannot be replaced.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                // At zoom 1 a one-finger move does not pan and only reaches the forwarded
                // listener, for example the page swipe.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                        && isZoomed() && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                lastX = event.getX();
                lastY = event.getY();
                if (userTouchListener != null) userTouchListener.onTouch(view, event);
                // The event is always consumed, and the forwarded listener's return value is
                // ignored.
                return true;
            }
        });
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    public boolean isZoomed() {
        // An exact comparison works because clamping returns exactly 1F when zooming out past the
        // bottom.
        return zoom != 1F;
    }

    /**
     * Places the image as scaleType does, zooms it by scale (1 to 4) and centres the point at
     * focusX, focusY, given as fractions of the image's width and height.
     */
    public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
        this.zoom = Math.max(1F, Math.min(MAX_ZOOM, scale));
        this.focusX = focusX;
        this.focusY = focusY;
        this.fitType = scaleType;
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    private void applyZoom() {
        // Without a drawable or before layout this does nothing; onSizeChanged runs it again once
        // the view has a size.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
        RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        // setRectToRect replaces the whole matrix, discarding earlier pinches and pans; any scale
        // type other than the three named ones maps to CENTER.
        matrix.setRectToRect(image, view, fitType == ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL
                : fitType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
                : fitType == ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER);
        if (!isZoomed()) {
            setImageMatrix(matrix);
            return;
        }
        // Example: a 1000x500 image in a 500x500 view at fit-centre maps focus (0.5, 0.5), which
        // is (500, 250), to (250, 250); it is scaled there, then moved by (0, 0) to the view
        // centre.
        float[] focus = {image.width() * focusX, image.height() * focusY};
        matrix.mapPoints(focus);
        matrix.postScale(zoom, zoom, focus[0], focus[1]);
        matrix.postTranslate(getWidth() / 2F - focus[0], getHeight() / 2F - focus[1]);
        keepInView();
    }

    // Centres the image along an axis where it is smaller than the view, else leaves no empty edge
    private void keepInView() {
        if (getDrawable() == null) return;
        RectF shown = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(shown);
        matrix.postTranslate(shift(shown.left, shown.right, getWidth()), shift(shown.top, shown.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, float size) {
        // If the image fits along this axis, it is centred: start 100, end 300, size 500 gives
        // (500 - 300 - 100) / 2 = 50, leaving 150 on each side.
        if (end - start <= size) return (size - end - start) / 2F;
        // If the image is larger than the view, a gap at the start or the end is closed by sliding
        // it back; otherwise it is not moved.
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
