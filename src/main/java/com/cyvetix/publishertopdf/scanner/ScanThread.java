package com.cyvetix.publishertopdf.scanner;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Background thread that looks for a document in the frames sent to it. Preview frames (what 1,
 * RGBA) update the HUD outline and the "detecting" hint, and a document held in view for a few
 * frames triggers an auto-capture; full pictures (what 2, JPEG bytes in a one-channel Mat) are
 * decoded and handed back as a DetectedDocument, cut out and straightened when an outline is
 * found. The listener is called on this thread.
 */
public class ScanThread extends HandlerThread implements Handler.Callback {

    public interface ScanListener {
        void onFrameProcessed();

        void onDocumentDetected(DetectedDocument doc);

        void showDetectingLayout();

        void onAutoCapture();

        void hideDetectingLayout();
    }

    /**
     * Preview frames in a row that must show a document before it is captured without a tap.
     */
    private static final int AUTO_CAPTURE_FRAMES = 3;
    /**
     * Images are searched at this width at most, and the corners found are scaled back.
     */
    private static final double SEARCH_WIDTH = 500;
    /**
     * A four-cornered outline covering less than this share of the image is not a document.
     */
    private static final double MIN_AREA_SHARE = 0.2;

    private final Handler uiHandler;
    private final HUDCanvasView hud;
    private ScanListener listener;
    private Handler frameHandler;
    private int framesInView;

    public ScanThread(Handler uiHandler, HUDCanvasView hud) {
        super("ScanThread");
        this.uiHandler = uiHandler;
        this.hud = hud;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Queues a frame: what is 1 for a preview frame, 2 for a full picture. The thread must have
     * been started.
     */
    public synchronized void sendFrame(int what, ScanFrame frame) {
        if (frameHandler == null) {
            frameHandler = new Handler(getLooper(), this);
        }
        frameHandler.obtainMessage(what, frame).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        ScanFrame frame = (ScanFrame) msg.obj;
        if (msg.what == 1) {
            processPreview(frame);
        } else {
            processPicture(frame);
        }
        return true;
    }

    private void processPreview(ScanFrame frame) {
        final Point[] outline = findDocument(frame.frame, Imgproc.COLOR_RGBA2GRAY);
        final Size frameSize = frame.frame.size();
        frame.frame.release();
        if (frame.drawOutline) {
            // The HUD is read while drawing on the UI thread, so it is changed there too; the
            // listener's invalidate in onFrameProcessed is posted after this.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    hud.setOutline(outline, frameSize);
                }
            });
        }
        if (outline != null) {
            listener.showDetectingLayout();
            framesInView++;
            if (frame.autoCapture && framesInView >= AUTO_CAPTURE_FRAMES) {
                framesInView = 0;
                listener.onAutoCapture();
            }
        } else {
            framesInView = 0;
            listener.hideDetectingLayout();
        }
        listener.onFrameProcessed();
    }

    private void processPicture(ScanFrame frame) {
        // The JPEG bytes fill the start of a width x height Mat: decoded as one row of bytes, with
        // the unused rest after the JPEG's end.
        Mat picture = Imgcodecs.imdecode(frame.frame.reshape(1, 1), Imgcodecs.IMREAD_COLOR);
        frame.frame.release();
        Mat processed = null;
        if (frame.cropDocument) {
            Point[] outline = findDocument(picture, Imgproc.COLOR_BGR2GRAY);
            if (outline != null) {
                processed = straighten(picture, outline);
            }
        }
        // With no outline the whole picture goes on, and the crop screen is left to the user.
        listener.onDocumentDetected(new DetectedDocument(processed, picture));
    }

    /**
     * Finds the largest convex four-cornered outline in the image (grey, shrunk, blurred, Canny
     * edges, contours simplified to polygons) and returns its corners in image coordinates, ordered
     * top-left, top-right, bottom-right, bottom-left; null when there is none.
     */
    private static Point[] findDocument(Mat image, int toGrey) {
        double scale = Math.min(1, SEARCH_WIDTH / image.cols());
        Mat grey = new Mat();
        Imgproc.cvtColor(image, grey, toGrey);
        Imgproc.resize(grey, grey, new Size(), scale, scale, Imgproc.INTER_AREA);
        Imgproc.GaussianBlur(grey, grey, new Size(5, 5), 0);
        Mat edges = new Mat();
        Imgproc.Canny(grey, edges, 75, 200);
        // Thickens the edges so that small gaps don't break a sheet's outline.
        Imgproc.dilate(edges, edges, new Mat());
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        double bestArea = grey.total() * MIN_AREA_SHARE;
        grey.release();
        edges.release();
        hierarchy.release();

        Point[] best = null;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f polygon = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, polygon, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(polygon);
            if (polygon.total() == 4 && area > bestArea && Imgproc.isContourConvex(new MatOfPoint(polygon.toArray()))) {
                best = polygon.toArray();
                bestArea = area;
            }
            curve.release();
            polygon.release();
            contour.release();
        }
        if (best == null) {
            return null;
        }

        // Top-left has the smallest x + y and bottom-right the largest; top-right has the smallest
        // y - x and bottom-left the largest.
        Point[] corners = new Point[4];
        for (Point p : best) {
            p.x /= scale;
            p.y /= scale;
            if (corners[0] == null || p.x + p.y < corners[0].x + corners[0].y) {
                corners[0] = p;
            }
            if (corners[2] == null || p.x + p.y > corners[2].x + corners[2].y) {
                corners[2] = p;
            }
            if (corners[1] == null || p.y - p.x < corners[1].y - corners[1].x) {
                corners[1] = p;
            }
            if (corners[3] == null || p.y - p.x > corners[3].y - corners[3].x) {
                corners[3] = p;
            }
        }
        return corners;
    }

    /**
     * Maps the outlined quadrilateral onto an upright rectangle as long and wide as its longer
     * opposite sides.
     */
    private static Mat straighten(Mat image, Point[] corners) {
        double width = Math.max(distance(corners[0], corners[1]), distance(corners[3], corners[2]));
        double height = Math.max(distance(corners[0], corners[3]), distance(corners[1], corners[2]));
        MatOfPoint2f from = new MatOfPoint2f(corners);
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(width, 0), new Point(width, height), new Point(0, height));
        Mat transform = Imgproc.getPerspectiveTransform(from, to);
        Mat document = new Mat();
        Imgproc.warpPerspective(image, document, transform, new Size(width, height));
        from.release();
        to.release();
        transform.release();
        return document;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
