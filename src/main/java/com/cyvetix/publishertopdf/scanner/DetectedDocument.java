package com.cyvetix.publishertopdf.scanner;

import org.opencv.core.Mat;

/**
 * A full picture handed back by the scan thread, with the document cut out of it when one was
 * found. Both images are BGR, as Imgcodecs writes them.
 */
public class DetectedDocument {

    /**
     * The document cut out and straightened, or null when the picture held no four-cornered
     * outline.
     */
    public Mat processed;
    public Mat original;

    public DetectedDocument(Mat processed, Mat original) {
        this.processed = processed;
        this.original = original;
    }

    public void release() {
        if (processed != null) {
            processed.release();
        }
        original.release();
    }
}
