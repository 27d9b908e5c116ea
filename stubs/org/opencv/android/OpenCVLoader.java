// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): loads the OpenCV natives that
// bytedeco's org.bytedeco:opencv ships for this machine, which back the org.opencv.* Java API.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
