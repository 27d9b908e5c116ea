/*
 * Exercises ConversionManager against a conversion server process that all tests share.
 * startServer launches it once and reads its address, setUp writes that address into
 * AppPreferences and builds a fresh manager, and stopServer ends the process. The server tests
 * build a job with queue, call upload, then poll through checkStatuses until the status leaves
 * RUNNING, and finally fetch the result with downloadFile. The parsing tests skip the network and
 * hand parseStatuses a reply string directly, checking how each token sets the jobs' status and
 * server URL in list order.
 */
package app.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;


import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConversionManagerTest {

    /**
     * Shared by every test in the class; started before any setUp and destroyed once after the
     * last test.
     */
    private static Process server;
    /**
     * The host and port read from the server's first output line, written into the preferences
     * before each test.
     */
    private static String address;
    private Context context;
    private ConversionManager manager;

    /** The conversion server stand-in, started as its README command does, on a free port. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server's source file with the same Java installation that runs the tests;
        // stderr is merged into stdout, so the line read below comes from whichever stream the
        // server writes first.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ConversionServer.java", "0")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which has to end with the address after a
        // space.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Keeps the text after the last space, e.g. 'ready on host:port' gives 'host:port'; a line
        // with no space is kept whole, since -1 + 1 is 0.
        address = line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric's external storage is reported as mounted, so code that checks the storage
        // state before using the storage directory can go on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces the address that the test application sets, so the manager built next talks to
        // the started server.
        new AppPreferences(context).setIpAddress(address);
        manager = new ConversionManager(context);
    }

    /**
     * Writes the content into the app's files directory and returns a RUNNING job for it; each job
     * gets a fresh UUID as its id, and the extension is the text after the last dot, e.g.
     * 'broken.pdf' gives 'pdf'.
     */
    private ConversionJob queue(String name, byte[] content, String conversion) throws Exception {
        File source = new File(context.getFilesDir(), name);
        Files.write(source.toPath(), content);
        ConversionJob job = new ConversionJob();
        job.setFileName(name);
        job.setFilePath(source.getPath());
        job.setJobId(UUID.randomUUID().toString());
        job.setConversionType(conversion);
        job.setExtension(name.substring(name.lastIndexOf('.') + 1));
        job.setConversionStatus("RUNNING");
        return job;
    }

    /**
     * Asks for the job's status at most 240 times, 500 ms apart (up to about 120 seconds),
     * stopping once it is no longer RUNNING; every round must report exactly one job answered.
     * Running out of rounds is not an error here: the caller's status assertion fails instead.
     */
    private void poll(ConversionJob job) throws Exception {
        // A one-element mutable list, because checkStatuses takes an ArrayList; it holds the
        // caller's own job object, so status updates land on that job.
        ArrayList<ConversionJob> jobs = new ArrayList<>(Arrays.asList(job));
        for (int i = 0; i < 240 && job.getConversionStatus().equals("RUNNING"); i++) {
            assertEquals(1, manager.checkStatuses(jobs));
            Thread.sleep(500);
        }
    }

    @Test
    public void documentIsUploadedConvertedAndSaved() throws Exception {
        ConversionJob job = queue("notes.txt", "Minutes of the spring meeting".getBytes(StandardCharsets.UTF_8), "2PDF");

        // The second argument is left null; true means the file was sent.
        assertTrue(manager.upload(job, null));
        poll(job);
        assertEquals("FULL", job.getConversionStatus());

        // as ConversionResultHandler names the result before the download
        String name = ConversionUtils.buildUniqueFileName("notes" + ConversionManager.getFileExtension(job), job, context);
        // Before the download the job's path holds only the result's file name; a finished
        // download swaps it for the full saved path.
        job.setFilePath(name);
        // cancelled while it downloads: not a finished download
        TransferState.getInstance(context).setDownloadCanceled(true);
        // With the cancel flag set, the download reports false and leaves the path as the bare
        // name; the next call is expected to succeed without this test clearing the flag.
        assertFalse(manager.downloadFile(job));
        assertEquals(name, job.getFilePath());
        assertTrue(manager.downloadFile(job));

        File saved = new File(ConversionManager.getStorageDirectory(context), name);
        assertEquals(saved.getPath(), job.getFilePath());
        // Extracts the PDF's text with the pdftotext tool, '-' sending it to standard output, to
        // show the converted file holds the source's words.
        Process text = new ProcessBuilder("pdftotext", saved.getPath(), "-").start();
        assertTrue(new String(text.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Minutes of the spring meeting"));
    }

    @Test
    public void pickedDocumentWhoseStreamTellsPartOfItsLengthIsUploaded() throws Exception {
        // The file written here is empty; its path is then replaced by a content URI, so the
        // upload has to read the bytes through the content resolver.
        ConversionJob job = queue("notes.txt", new byte[0], "2PDF");
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // a provider's stream whose available() counts only its first part
        shadowOf(context.getContentResolver()).registerInputStream(picked, new SequenceInputStream(
                new ByteArrayInputStream("Minutes of the ".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("spring meeting, all of them".getBytes(StandardCharsets.UTF_8))));
        // available() on the SequenceInputStream gives only the current part's remaining bytes: 15
        // for 'Minutes of the ', while the whole stream holds 42 bytes (15 + 27).
        job.setFilePath(picked.toString());

        assertTrue(manager.upload(job, null));
    }

    @Test
    public void unconvertibleUploadEndsFailed() throws Exception {
        // Content that is not a PDF, named .pdf and sent for PDF2TXT, is expected to come back
        // FAILED once polling ends.
        ConversionJob job = queue("broken.pdf", "not a pdf".getBytes(StandardCharsets.UTF_8), "PDF2TXT");

        assertTrue(manager.upload(job, null));
        poll(job);
        assertEquals("FAILED", job.getConversionStatus());
    }

    @Test
    public void configurationFillsStoreSettings() {
        // The values arrive URL-encoded and are stored decoded: '%20' becomes a space and
        // '%244.99' becomes '$4.99', of which the currency setting keeps '$'.
        manager.fetchConfiguration("PublishertoPDF", "Pixel%207", "34", "%244.99");

        AppPreferences settings = new AppPreferences(context);
        assertTrue(settings.isConfigurationSuccessful());
        // The server address set in setUp survives the configuration call unchanged.
        assertEquals(address, settings.getIpAddress());
        assertEquals("Pixel 7", settings.getUserDeviceModel());
        assertEquals("34", settings.getOsVersion());
        assertEquals("$", settings.getCurrency());
    }

    /**
     * A bare RUNNING job with no file, enough for parseStatuses, which here needs only the id and
     * the conversion type.
     */
    private static ConversionJob job(String id, String conversion) {
        ConversionJob job = new ConversionJob();
        job.setJobId(id);
        job.setConversionType(conversion);
        job.setConversionStatus("RUNNING");
        return job;
    }

    @Test
    public void statusesSetEachJobInOrder() {
        ArrayList<ConversionJob> jobs = new ArrayList<>(Arrays.asList(
                job("a", "2PDF"), job("b", "PUB2PDF"), job("c", "CC-PUB2DOC"), job("d", "PDF2JPEG"), job("e", "PDF")));
        // indented, as a server may format it
        String reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">  <s:Body>"
                + "  <a:retVal>RUNNING FAILED FULL host1:81 ZIP host2 FULL host3</a:retVal></s:Body></s:Envelope>";

        // Tokens are read in job order, and FULL and ZIP each take the next token as host: a
        // RUNNING, b FAILED, c FULL host1:81, d ZIP host2, e FULL host3, so all 5 jobs are
        // answered. ZIP still leaves the status FULL but makes the output a .zip.
        assertEquals(5, manager.parseStatuses(reply, jobs));
        assertEquals("RUNNING", jobs.get(0).getConversionStatus());
        assertEquals("FAILED", jobs.get(1).getConversionStatus());
        assertEquals("FULL", jobs.get(2).getConversionStatus());
        assertEquals("http://host1:81/Conversions/Output/c/file.docx", jobs.get(2).getServerUrl());
        assertEquals("FULL", jobs.get(3).getConversionStatus());
        assertEquals("http://host2/Conversions/Output/d/file.zip", jobs.get(3).getServerUrl());
        assertEquals(".zip", ConversionManager.getFileExtension(jobs.get(3)));
        assertEquals("http://host3/Conversions/Output/e/file.pdf", jobs.get(4).getServerUrl());
    }

    @Test
    public void pdfMadeFromImagesOpensAsPdf() {
        ConversionJob job = job("f", "2PDF");
        // The local type IMAGE_TO_PDF decides the MIME type even though the conversion type is
        // 2PDF.
        job.setLocalConversionType("IMAGE_TO_PDF");

        assertEquals("application/pdf", ConversionManager.getMimeType(job));
    }

    @Test
    public void fewerStatusesThanJobsCountOnlyThoseAnswered() {
        ArrayList<ConversionJob> jobs = new ArrayList<>(Arrays.asList(job("a", "2PDF"), job("b", "2PDF")));

        // One status for two jobs: the count is 1, the first job is set, and the second keeps
        // RUNNING with no URL.
        assertEquals(1, manager.parseStatuses("<r><a:retVal>FULL host1</a:retVal></r>", jobs));
        assertEquals("FULL", jobs.get(0).getConversionStatus());
        assertEquals("RUNNING", jobs.get(1).getConversionStatus());
        assertNull(jobs.get(1).getServerUrl());
    }
}
