/*
 * Drives image-to-PDF conversion end to end under Robolectric with native graphics. Test JPEGs are
 * written to the cache and queued in `TransferState`. `PdfConverter` or the scheduled
 * `PDFCreationJob` makes the PDFs, and `PdfDeliveryHelper` or `PDFDeliveryJob` moves them into the
 * public folder and the file list. Results are checked by opening the PDFs with pdfbox: page
 * count, image size, centre colour, page box and where the image is placed. WorkManager runs on a
 * synchronous executor, so work enqueued during delivery is recorded before assertions read it.
 */
package com.cyvetix.publishertopdf.pdfcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.conversion.ConversionManager;

import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.FileDatabase;
import com.cyvetix.publishertopdf.model.TransferState;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Images in the transfer queue become PDFs through PDFCreationJob and PDFDeliveryJob, as the main screen schedules them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfCreationTest {
    private Context context;
    private AppPreferences preferences;

    @Before
    public void setUp() {
        // Each test starts from a fresh database helper and an empty transfer state.
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        TransferState.setInstance(null);
        preferences = new AppPreferences(context);
        // External storage is reported as mounted so the public storage folder can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // `Runnable::run` runs each task on the calling thread, so WorkManager's bookkeeping
        // finishes before the enqueue call returns.
        Executor sync = Runnable::run;
        Configuration config = new Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build();
        // `setDelegate` makes `WorkManager.getInstance` return this instance for the rest of the
        // test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(sync), true));
    }

    @Test
    public void mergedImagesBecomeOnePdfInThePublicFolderAndTheList() throws Exception {
        queueImages("IMAGE_TO_PDF");
        // This only schedules the work. The creation job must be pending under id 3, and while
        // running it must leave a delivery job pending under id 4; otherwise `runScheduledJob`
        // fails its `assertNotNull`.
        PDFCreationJob.scheduleJob(context, 0, 0, 1);
        runScheduledJob(PDFCreationJob.class, 3);
        runScheduledJob(PDFDeliveryJob.class, 4);

        List<ConversionJob> listed = preferences.getFilesInQueue();
        assertEquals(1, listed.size());
        File pdf = new File(listed.get(0).getFilePath());
        assertEquals(ConversionManager.getStorageDirectory(context), pdf.getParentFile());
        // The merged file gets a generated name, "DOC_" plus 8 digits, "_", 6 digits, rather than
        // either image's name.
        assertTrue(pdf.getName().matches("DOC_\\d{8}_\\d{6}\\.pdf"));
        assertEquals("COMPLETED", listed.get(0).getConversionStatus());
        assertEquals(4, listed.get(0).getState());
        // Pages follow queue order: red 60x40 first, then blue 30x50, each embedded at its own
        // pixel size.
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(2, document.getNumberOfPages());
            assertImage(document.getPage(0), 60, 40, Color.RED);
            assertImage(document.getPage(1), 30, 50, Color.BLUE);
        }
        // After delivery no job is left in local processing.
        assertTrue(preferences.getProcessingLocalFiles().isEmpty());
        // the cropped images in the cache are removed once the PDF is made
        assertFalse(new File(context.getCacheDir(), "red.jpg").exists());
    }

    @Test
    public void separateImagesBecomeOnePdfEach() throws Exception {
        queueImages("IMAGE_TO_PDF");
        // Converter and delivery helper are called directly, with no job scheduling. Each image
        // then becomes a PDF named after its source: red.pdf and blue.pdf.
        new PdfConverter(context, 0, 0, false).convertDocuments();
        new PdfDeliveryHelper(context).processPendingConversions();

        File folder = ConversionManager.getStorageDirectory(context);
        try (PDDocument red = PDDocument.load(new File(folder, "red.pdf"));
             PDDocument blue = PDDocument.load(new File(folder, "blue.pdf"))) {
            assertEquals(1, red.getNumberOfPages());
            assertImage(red.getPage(0), 60, 40, Color.RED);
            assertEquals(1, blue.getNumberOfPages());
            assertImage(blue.getPage(0), 30, 50, Color.BLUE);
        }
        assertEquals(2, preferences.getFilesInQueue().size());
    }

    /** Converting the same image again gives a numbered PDF beside the first. */
    @Test
    public void repeatedImageToPdfIsNumbered() throws Exception {
        // The second pass finds red.pdf already in the folder, so its red image must be saved as
        // red(1).pdf.
        for (int i = 0; i < 2; i++) {
            queueImages("IMAGE_TO_PDF");
            new PdfConverter(context, 0, 0, false).convertDocuments();
            new PdfDeliveryHelper(context).processPendingConversions();
        }

        assertTrue(new File(ConversionManager.getStorageDirectory(context), "red(1).pdf").exists());
    }

    /** A name with '#' in it, as "Receipt #2.jpg", is delivered as its PDF. */
    @Test
    public void imageNamedWithAHashIsDelivered() throws Exception {
        ArrayList<ConversionJob> queue = TransferState.getInstance(context).getQueue();
        queue.clear();
        // `imageJob` stores the path through `Uri.fromFile`, which escapes '#'. The PDF appears
        // under "Receipt #2.pdf" only if that path is decoded back to the real name.
        queue.add(imageJob("Receipt #2", 60, 40, Color.RED, "IMAGE_TO_PDF"));
        new PdfConverter(context, 0, 0, false).convertDocuments();
        new PdfDeliveryHelper(context).processPendingConversions();

        assertTrue(new File(ConversionManager.getStorageDirectory(context), "Receipt #2.pdf").exists());
    }

    /** An image that can't be read fails, and a later delivery does not pass it off as a PDF. */
    @Test
    public void unreadableImageStaysFailed() throws Exception {
        ConversionJob broken = imageJob("broken", 2, 2, Color.RED, "IMAGE_TO_PDF");
        // The file `imageJob` just wrote is overwritten with plain text, so decoding it as an
        // image fails.
        Files.write(new File(context.getCacheDir(), "broken.jpg").toPath(), "not an image".getBytes());
        ArrayList<ConversionJob> queue = TransferState.getInstance(context).getQueue();
        queue.clear();
        queue.add(broken);
        new PdfConverter(context, 0, 0, false).convertDocuments();
        new PdfDeliveryHelper(context).processPendingConversions();

        ConversionJob listed = preferences.getFilesInQueue().get(0);
        // State 5 with status "FAILED" is what the list keeps, and no PDF is left in the public
        // folder.
        assertEquals(5, listed.getState());
        assertEquals("FAILED", listed.getConversionStatus());
        assertFalse(new File(ConversionManager.getStorageDirectory(context), "broken.pdf").exists());
    }

    @Test
    public void imageToWordQueuesTheMadePdfAsPdf2DocUpload() throws Exception {
        // `imageJob` gives these jobs conversion type "CC-IMG2DOC". After creation and delivery,
        // the single merged PDF must appear in the uploading table as a "PDF2DOC" job.
        queueImages("IMAGE_TO_WORD");
        PDFCreationJob.scheduleJob(context, 1, 2, 1);
        runScheduledJob(PDFCreationJob.class, 3);
        runScheduledJob(PDFDeliveryJob.class, 4);

        List<ConversionJob> uploads = preferences.getUploadingFiles();
        assertEquals(1, uploads.size());
        assertEquals("PDF2DOC", uploads.get(0).getConversionType());
        try (PDDocument document = PDDocument.load(new File(uploads.get(0).getFilePath()))) {
            assertEquals(2, document.getNumberOfPages());
        }
        // The synchronous executors have already recorded the enqueued work, so the future's
        // `get()` returns without waiting.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag("upload_worker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void higherQualityKeepsMoreImageBytes() throws Exception {
        // Quality values 0, 1 and 2 each convert the same red image. The length of the embedded
        // image stream is its encoded byte count.
        long[] sizes = new long[3];
        for (int quality = 0; quality < 3; quality++) {
            try (PDDocument document = convertOne(quality, 0)) {
                sizes[quality] = image(document.getPage(0)).getCOSObject().getLength();
            }
        }
        // Sizes fall strictly from 0 to 2, so quality 0 keeps the most image bytes and 2 the
        // fewest.
        assertTrue(sizes[0] > sizes[1]);
        assertTrue(sizes[1] > sizes[2]);
    }

    @Test
    public void pageSizeIsTheImageLetterOrA4WithTheImageFittedAndCentred() throws Exception {
        try (PDDocument document = convertOne(0, 0)) {
            // Page size 0 gives a page exactly the image's 60x40, with the image at the origin and
            // no scaling.
            assertPage(document.getPage(0), new PDRectangle(60, 40), new float[]{60, 40, 0, 0});
        }
        try (PDDocument document = convertOne(0, 1)) {
            // 60x40 scaled by 612/60 = 10.2 is 612x408, centred on 792
            assertPage(document.getPage(0), PDRectangle.LETTER, new float[]{612, 408, 0, 192});
        }
        try (PDDocument document = convertOne(0, 2)) {
            PDRectangle a4 = PDRectangle.A4;
            // A4 is about 595.28 by 841.89 points. Scaling 40 by 595/60 gives about 396.67. The y
            // offset is (841 - 396) / 2 = 222 in integer division. Using 595 instead of 595.28
            // stays within the tolerance of 1.
            float height = 40 * 595 / 60F;
            assertPage(document.getPage(0), a4, new float[]{595, height, 0, (int) ((int) a4.getHeight() - (int) height) / 2});
        }
    }

    private void queueImages(String localType) throws Exception {
        // The queue is the singleton's own list, cleared first so earlier calls in the same test
        // leave nothing behind.
        ArrayList<ConversionJob> queue = TransferState.getInstance(context).getQueue();
        queue.clear();
        queue.add(imageJob("red", 60, 40, Color.RED, localType));
        queue.add(imageJob("blue", 30, 50, Color.BLUE, localType));
    }

    /**
     * Writes a JPEG at quality 100 into the cache and returns a queued job pointing at it through
     * a file URI string.
     */
    private ConversionJob imageJob(String name, int width, int height, int color, String localType) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // a little noise so that JPEG quality shows in the size
                int noise = (x * 7 + y * 13) % 5 * 12;
                bitmap.setPixel(x, y, Color.rgb(Math.max(Color.red(color) - noise, 0), noise, Math.max(Color.blue(color) - noise, 0)));
            }
        }
        File file = new File(context.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ConversionJob job = new ConversionJob();
        job.setFileName(name + ".jpg");
        job.setFilePath(Uri.fromFile(file).toString());
        job.setExtension("jpg");
        // Only image-to-word jobs get "CC-IMG2DOC"; every other local type is sent as "2PDF".
        job.setConversionType("IMAGE_TO_WORD".equals(localType) ? "CC-IMG2DOC" : "2PDF");
        job.setLocalConversionType(localType);
        return job;
    }

    /** Converts the red image alone and opens the PDF the converter left for delivery. */
    private PDDocument convertOne(int quality, int pageSize) throws Exception {
        queueImages("IMAGE_TO_PDF");
        // Index 1 is blue, so only the red 60x40 image remains.
        TransferState.getInstance(context).getQueue().remove(1);
        new PdfConverter(context, quality, pageSize, true).convertDocuments();
        // Within one test several conversions add rows to local processing, so the newest row is
        // the one just made. The caller must close the returned document.
        List<ConversionJob> made = new AppPreferences(context).getProcessingLocalFiles();
        ConversionJob last = made.get(made.size() - 1);
        assertEquals("PROCESSED", last.getConversionStatus());
        return PDDocument.load(new File(last.getFilePath()));
    }

    private void runScheduledJob(Class<? extends JobService> service, int jobId) throws Exception {
        // The job's extras come from the `JobInfo` pending under this id. The other
        // `JobParameters` arguments are left null, false or zero.
        JobInfo info = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        assertNotNull(info);
        JobService job = Robolectric.setupService(service);
        JobParameters params = new JobParameters(null, null, jobId, info.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        assertTrue(job.onStartJob(params));
        // Waits up to 400 polls of 50 ms, about 20 seconds, then requires the job to have reported
        // finished.
        for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    private static PDImageXObject image(PDPage page) throws Exception {
        // Takes the first XObject named in the page resources and casts it to an image; the
        // converter's pages are expected to hold the image there.
        return (PDImageXObject) page.getResources().getXObject(page.getResources().getXObjectNames().iterator().next());
    }

    private static void assertImage(PDPage page, int width, int height, int color) throws Exception {
        PDImageXObject image = image(page);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        // The centre pixel is sampled. Red and blue are allowed to differ by 80 because the noise
        // (up to 48) and JPEG encoding shift them. Green is not checked, since it carries only
        // noise.
        int pixel = image.getImage().getPixel(width / 2, height / 2);
        assertEquals(Color.red(color), Color.red(pixel), 80);
        assertEquals(Color.blue(color), Color.blue(pixel), 80);
    }

    /** Page box, and the image placement as width, height, x, y of its "cm" operator. */
    private static void assertPage(PDPage page, PDRectangle box, float[] placement) throws Exception {
        assertEquals(box.getWidth(), page.getMediaBox().getWidth(), 0.5);
        assertEquals(box.getHeight(), page.getMediaBox().getHeight(), 0.5);
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        List<Object> tokens = parser.getTokens();
        for (int i = 0; i < tokens.size(); i++) {
            // The six numbers before "cm" are a b c d e f. Here a is the drawn width, d the
            // height, and e and f the x and y offsets. Only the first "cm" on the page is checked.
            if (tokens.get(i) instanceof Operator && ((Operator) tokens.get(i)).getName().equals("cm")) {
                float[] cm = new float[6];
                for (int k = 0; k < 6; k++) cm[k] = ((COSNumber) tokens.get(i - 6 + k)).floatValue();
                assertEquals(placement[0], cm[0], 1);
                assertEquals(placement[1], cm[3], 1);
                assertEquals(placement[2], cm[4], 1);
                assertEquals(placement[3], cm[5], 1);
                return;
            }
        }
        // Reached only when the page's content stream has no "cm" operator at all.
        throw new AssertionError("no image placement");
    }
}
