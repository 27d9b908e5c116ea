package com.cyvetix.publishertopdf.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.FileDatabase;
import com.cyvetix.publishertopdf.model.TouchImageView;
import com.cyvetix.publishertopdf.model.TransferState;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The viewer opens a PDF of the list (Robolectric has no PDF renderer natives, so no page is drawn). */
@RunWith(RobolectricTestRunner.class)
public class PdfRenderActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        TransferState.setInstance(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void opensThePdfAtThePositionOfTheList() throws Exception {
        File pdf = new File(context.getFilesDir(), "two pages.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        ConversionJob job = new ConversionJob();
        job.setFileName(pdf.getName());
        job.setFilePath(pdf.getPath());
        ArrayList<ConversionJob> files = new ArrayList<>();
        files.add(new ConversionJob());
        files.add(job);
        TransferState.getInstance(context).setFiles(files);

        PdfRenderActivity activity = Robolectric.buildActivity(PdfRenderActivity.class,
                new Intent(context, PdfRenderActivity.class).putExtra("position", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.detecting_document_layout).getVisibility());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()),
                Files.readAllBytes(new File(context.getCacheDir(), "tempPdf.pdf").toPath()));
    }

    @Test
    public void pinchZoomsThePageAndSetZoomResetsIt() {
        TransferState.getInstance(context).setFiles(new ArrayList<ConversionJob>());
        PdfRenderActivity activity = Robolectric.buildActivity(PdfRenderActivity.class).setup().get();
        TouchImageView image = activity.findViewById(R.id.pdf_image);
        image.setImageBitmap(Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888));
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 400, 600);
        image.setZoom(1F, 1F, 1F, ImageView.ScaleType.FIT_CENTER);
        assertFalse(image.isZoomed());

        long start = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(event(start, MotionEvent.ACTION_DOWN, 180, 190));
        image.dispatchTouchEvent(event(start, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 190, 220, 210));
        for (int i = 1; i <= 5; i++) {
            image.dispatchTouchEvent(event(start + i * 20, MotionEvent.ACTION_MOVE, 180 - i * 20, 190 - i * 20, 220 + i * 20, 210 + i * 20));
        }
        image.dispatchTouchEvent(event(start + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 90, 320, 310));
        image.dispatchTouchEvent(event(start + 140, MotionEvent.ACTION_UP, 80, 90));
        assertTrue(image.isZoomed());

        image.setZoom(1F, 1F, 1F, ImageView.ScaleType.FIT_CENTER);
        assertFalse(image.isZoomed());
    }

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
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
