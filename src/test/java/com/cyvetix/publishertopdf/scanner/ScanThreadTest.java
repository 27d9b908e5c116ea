/*
 * Drives ScanThread under Robolectric with drawn OpenCV images in place of camera frames. Each
 * test sends a dark 640x480 picture, holding either a light sheet or a light disc, as three RGBA
 * preview frames and then as JPEG bytes, and waits for the scan thread's looper to drain. The
 * listener records its callbacks in order and keeps the last DetectedDocument, and the assertions
 * check both.
 */
package com.cyvetix.publishertopdf.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanThreadTest {

    /**
     * Listener callbacks in call order; onDocumentDetected only sets document and never appears
     * here.
     */
    private final List<String> calls = new ArrayList<>();
    private DetectedDocument document;
    private ScanThread scanThread;

    /** A 640x480 BGR picture: a light sheet (300x340, a little skewed) or a light disc, on a dark background. */
    public static Mat picture(boolean sheet) {
        Mat image = new Mat(480, 640, CvType.CV_8UC3, new Scalar(40, 50, 45));
        if (sheet) {
            // The sheet's top edge runs from (170,60) to (470,80), sqrt(300²+20²) ≈ 300.7, and its
            // left edge from (170,60) to (190,400), sqrt(20²+340²) ≈ 340.6; these give the 301 and
            // 341 the first test expects.
            Imgproc.fillConvexPoly(image, new MatOfPoint(new Point(170, 60), new Point(470, 80), new Point(450, 420), new Point(190, 400)), new Scalar(235, 240, 240));
        } else {
            // A filled disc (thickness -1) 340 across: about as large a light area as the sheet,
            // but with no corners to find.
            Imgproc.circle(image, new Point(320, 240), 170, new Scalar(235, 240, 240), -1);
        }
        return image;
    }

    public static byte[] jpeg(Mat image) {
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".jpg", image, bytes);
        return bytes.toArray();
    }

    @Before
    public void startThread() {
        OpenCVLoader.initDebug();
        scanThread = new ScanThread(new Handler(Looper.getMainLooper()), new HUDCanvasView(RuntimeEnvironment.getApplication(), null));
        scanThread.setListener(new ScanThread.ScanListener() {
            public void onFrameProcessed() { calls.add("processed"); }
            public void onDocumentDetected(DetectedDocument doc) { document = doc; }
            public void showDetectingLayout() { calls.add("show"); }
            public void onAutoCapture() { calls.add("capture"); }
            public void hideDetectingLayout() { calls.add("hide"); }
        });
        scanThread.start();
    }

    @After
    public void quit() {
        scanThread.quit();
    }

    /** Sends three preview frames (RGBA) of the picture, then the picture itself as JPEG bytes. */
    private void scan(Mat picture) {
        for (int i = 0; i < 3; i++) {
            Mat rgba = new Mat();
            Imgproc.cvtColor(picture, rgba, Imgproc.COLOR_BGR2RGBA);
            scanThread.sendFrame(1, new ScanFrame(rgba, true, true, true));
        }
        // as the activity sends pictures: the JPEG bytes at the start of a width x height Mat
        Mat bytes = new Mat(picture.size(), CvType.CV_8UC1);
        bytes.put(0, 0, jpeg(picture));
        scanThread.sendFrame(2, new ScanFrame(bytes, false, true, true));
        // Blocks until the scan thread's looper has run every queued frame, so all callbacks have
        // happened before the assertions.
        shadowOf(scanThread.getLooper()).idle();
    }

    @Test
    public void sheetIsDetectedAutoCapturedAndStraightened() {
        scan(picture(true));

        // Three 'show' events, one per detection, each followed by 'processed'; auto-capture fires
        // once, after the third detection.
        assertEquals(List.of("show", "processed", "show", "processed", "show", "capture", "processed"), calls);
        // the sheet's longer sides are 301 wide and 341 high, and its middle is light
        assertEquals(301, document.processed.cols(), 8);
        assertEquals(341, document.processed.rows(), 8);
        // Near the straightened sheet's middle; a first channel above 200 means the light sheet,
        // not the background at 40.
        assertTrue(document.processed.get(170, 150)[0] > 200);
        assertEquals(640, document.original.cols());
    }

    @Test
    public void noSheetIsNotTakenForADocument() {
        scan(picture(false));

        // The disc only ever gives 'hide': no 'show' and no 'capture'.
        assertEquals(List.of("hide", "processed", "hide", "processed", "hide", "processed"), calls);
        // the whole picture goes on to the crop screen
        assertNull(document.processed);
        assertEquals(640, document.original.cols());
    }
}
