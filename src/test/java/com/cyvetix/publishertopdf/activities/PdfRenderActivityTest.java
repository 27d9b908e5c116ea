/*
 * Drives PdfRenderActivity under Robolectric against real PDF files built with PdfBox. Each test
 * writes a PDF with a chosen page count, puts a ConversionJob for it at index 1 of the shared
 * TransferState file list, and launches the viewer with position 1. The tests then check the file
 * name, the page counter and the enabled state of the previous and next buttons. They turn pages
 * by clicks and by synthetic swipes, check that a pinch zoom blocks swipes, and check that a
 * stop/restart reopens the document on the same page. AsyncTask's executor is replaced with an
 * inline one, so idling the main looper is enough to finish any background work the activity
 * starts.
 */
package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.FileDatabase;
import com.cyvetix.publishertopdf.model.TouchImageView;
import com.cyvetix.publishertopdf.model.TransferState;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The viewer opens a PDF of the list and pages through it (pages are counted, not drawn: see ShadowPdfProcessor). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfProcessor.class)
public class PdfRenderActivityTest {
    private Context context;
    /**
     * Kept by openPdfWithPages so a test can later drive the lifecycle of the same activity.
     */
    private ActivityController<PdfRenderActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears the FileDatabase and TransferState singletons so a list or database left by an
        // earlier test does not carry into this one.
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        TransferState.setInstance(null);
        // Makes any AsyncTask run synchronously on the thread that executes it, so its results are
        // ready by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Restores Robolectric's default AsyncTask executor so the inline override does not leak
        // into other test classes.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void opensThePdfOfTheListAndPagesWithTheButtons() throws Exception {
        PdfRenderActivity activity = openPdfWithPages(3);
        assertEquals("three pages.pdf", text(activity, R.id.file_name));
        assertEquals("3", text(activity, R.id.total_page_number));
        assertEquals("1", text(activity, R.id.page_number));
        assertEquals(View.GONE, activity.findViewById(R.id.detecting_document_layout).getVisibility());
        // Page 1 has no previous page, so the back button starts disabled.
        assertFalse(activity.findViewById(R.id.button_pre_doc).isEnabled());

        // Two clicks go from page 1 to page 3, the last page, which must disable the next button.
        activity.findViewById(R.id.button_next_doc).performClick();
        activity.findViewById(R.id.button_next_doc).performClick();
        assertEquals("3", text(activity, R.id.page_number));
        assertFalse(activity.findViewById(R.id.button_next_doc).isEnabled());
        activity.findViewById(R.id.button_pre_doc).performClick();
        assertEquals("2", text(activity, R.id.page_number));
    }

    @Test
    public void swipesTurnPagesUnlessThePageIsPinchZoomed() throws Exception {
        PdfRenderActivity activity = openPdfWithPages(3);
        TouchImageView image = activity.findViewById(R.id.pdf_image);
        // A swipe from x=300 to x=50 moves leftwards and is expected to advance one page. The
        // reverse swipe goes back.
        swipe(image, 300, 50);
        assertEquals("2", text(activity, R.id.page_number));
        swipe(image, 50, 300);
        assertEquals("1", text(activity, R.id.page_number));

        // Simulates a pinch outward. The two pointers start at (180,190) and (220,210), and each
        // moves 20 px further out on both axes per step for five steps. They end at (80,90) and
        // (320,310), which must leave the image zoomed.
        long start = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(event(start, MotionEvent.ACTION_DOWN, 180, 190));
        // The pointer index of ACTION_POINTER_DOWN/UP is packed into the action's upper bits.
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT names the second pointer.
        image.dispatchTouchEvent(event(start, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 190, 220, 210));
        for (int i = 1; i <= 5; i++) {
            image.dispatchTouchEvent(event(start + i * 20, MotionEvent.ACTION_MOVE, 180 - i * 20, 190 - i * 20, 220 + i * 20, 210 + i * 20));
        }
        image.dispatchTouchEvent(event(start + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 90, 320, 310));
        image.dispatchTouchEvent(event(start + 140, MotionEvent.ACTION_UP, 80, 90));
        assertTrue(image.isZoomed());
        // While zoomed, the same left swipe must not turn the page, so the counter stays at 1.
        swipe(image, 300, 50);
        assertEquals("1", text(activity, R.id.page_number));

        // Setting the zoom back to a scale of 1 must clear the zoomed state.
        image.setZoom(1F, 1F, 1F, ImageView.ScaleType.FIT_CENTER);
        assertFalse(image.isZoomed());
    }

    @Test
    public void reopeningClosesTheOldDocumentAndKeepsThePage() throws Exception {
        PdfRenderActivity activity = openPdfWithPages(3);
        activity.findViewById(R.id.button_next_doc).performClick();
        // Reads the activity's private descriptor by reflection so the test can later check that
        // it was closed.
        ParcelFileDescriptor old = ReflectionHelpers.getField(activity, "fileDescriptor");

        // A full stop and restart of the same activity. The idle lets the reopen finish before the
        // checks.
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // An invalid old descriptor shows it was closed. The next click reaching page 3 shows that
        // page 2 survived the restart.
        assertFalse(old.getFileDescriptor().valid());
        activity.findViewById(R.id.button_next_doc).performClick();
        assertEquals("3", text(activity, R.id.page_number));
    }

    private PdfRenderActivity openPdfWithPages(int pages) throws Exception {
        // The name is always "three pages.pdf", whatever page count is requested, and the first
        // test asserts it as the displayed name.
        File pdf = new File(context.getFilesDir(), "three pages.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(pdf);
        }
        ConversionJob job = new ConversionJob();
        job.setFileName(pdf.getName());
        job.setFilePath(pdf.getPath());
        ArrayList<ConversionJob> files = new ArrayList<>();
        // A blank job fills index 0 so the real job sits at the position passed in the intent, not
        // at the head of the list.
        files.add(new ConversionJob());
        files.add(job);
        TransferState.getInstance(context).setFiles(files);

        controller = Robolectric.buildActivity(PdfRenderActivity.class,
                new Intent(context, PdfRenderActivity.class).putExtra("position", 1)).setup();
        PdfRenderActivity activity = controller.get();
        // Runs the queued main-thread work so the document is loaded and the first page is shown
        // before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(PdfRenderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(start, MotionEvent.ACTION_DOWN, fromX, 300));
        // Two intermediate moves at one third and two thirds of the way, 10 ms apart on y=300. For
        // example, 300 to 50 gives moves at about x=216.7 and x=133.3.
        view.dispatchTouchEvent(event(start + 10, MotionEvent.ACTION_MOVE, (2 * fromX + toX) / 3, 300));
        view.dispatchTouchEvent(event(start + 20, MotionEvent.ACTION_MOVE, (fromX + 2 * toX) / 3, 300));
        view.dispatchTouchEvent(event(start + 30, MotionEvent.ACTION_UP, toX, 300));
    }

    /**
     * Builds a MotionEvent from x,y pairs: two values make one pointer and four make two. Each
     * pointer gets its index as its id, the finger tool type, and pressure and size 1.
     */
    private static MotionEvent event(long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // downTime and eventTime are both the given time. The remaining arguments are meta state
        // 0, button state 0, x and y precision 1, device id 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
