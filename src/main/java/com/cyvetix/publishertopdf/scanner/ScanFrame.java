package com.cyvetix.publishertopdf.scanner;

import org.opencv.core.Mat;

/**
 * One image for the scan thread, with what it is to do with it: a live preview frame (RGBA) or a
 * full picture (JPEG bytes in a one-channel Mat).
 */
public class ScanFrame {

    public Mat frame;
    /**
     * Preview frames: a document held in view for a few frames in a row is captured without a
     * tap.
     */
    public boolean autoCapture;
    /**
     * Pictures: a document found is cut out and straightened into DetectedDocument.processed.
     */
    public boolean cropDocument;
    /**
     * Preview frames: the outline found is drawn on the HUD.
     */
    public boolean drawOutline;

    public ScanFrame(Mat frame, boolean autoCapture, boolean cropDocument, boolean drawOutline) {
        this.frame = frame;
        this.autoCapture = autoCapture;
        this.cropDocument = cropDocument;
        this.drawOutline = drawOutline;
    }
}
