package com.cyvetix.publishertopdf.model;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Holds the bytes of the last image sent to the cropper, and reads the rotation an image asks for
 * through its EXIF orientation.
 */
public class ImageStorage {

    private static byte[] imageBytes;

    public static void store(byte[] bytes) {
        imageBytes = bytes;
    }

    /**
     * Degrees to rotate the image clockwise so it shows upright; 0 when it has no orientation tag.
     */
    public static int getRotationDegrees(byte[] bytes) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
