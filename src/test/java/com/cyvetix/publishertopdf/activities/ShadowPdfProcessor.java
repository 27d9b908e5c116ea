/*
 * Robolectric shadow that loads the whole PDF into a pdfbox document when the engine is created,
 * answers the page count and page sizes from it, and closes it when the engine is destroyed.
 * `create` must come before every other call, since each one reads the `document` field it sets.
 */
package com.cyvetix.publishertopdf.activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test stand-in for the native PDF engine behind PdfRenderer, which Robolectric lacks: pages counted and sized by pdfbox, nothing drawn. */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {
    /**
     * Set only by `create`; until then the other methods have no document to read.
     */
    private PDDocument document;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int index) {
        // Width of the page's media box in PDF points, truncated to an int by the cast.
        return (int) document.getPage(index).getMediaBox().getWidth();
    }

    @Implementation
    protected int getPageHeight(int index) {
        return (int) document.getPage(index).getMediaBox().getHeight();
    }

    /**
     * Retain, release and render do nothing, so a bitmap handed to `renderPage` keeps whatever
     * pixels it already had.
     */
    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forDisplay) {
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        document.close();
    }
}
