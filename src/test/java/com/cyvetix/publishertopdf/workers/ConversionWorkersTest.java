/*
 * Runs the app's upload, polling and download work against a local conversion server, started once
 * per class as a separate Java process whose first output line names its address. Before each test
 * the file database singleton and TransferState are cleared, WorkManager is rebuilt with executors
 * that run work inline, storage is granted and mounted, and preferences point at the server. Tests
 * queue a job as the app does, move the main looper or system clock forward so delayed work falls
 * due, then check the stored job state, the work tagged polling, posted notifications and the
 * JobScheduler.
 */
package com.cyvetix.publishertopdf.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cyvetix.publishertopdf.jobs.ConversionPollJob;
import com.cyvetix.publishertopdf.jobs.ConversionResultHandler;
import com.cyvetix.publishertopdf.jobs.DownloadFileJob;
import com.cyvetix.publishertopdf.jobs.OnePollJob;
import com.cyvetix.publishertopdf.jobs.PollingJob;
import com.cyvetix.publishertopdf.jobs.UploadingJob;
import com.cyvetix.publishertopdf.messaging.MyFirebaseMessagingService;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.FileDatabase;
import com.cyvetix.publishertopdf.model.TransferState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** The conversion pipeline (upload, poll, download workers and the notification receiver) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"androidx.work", "com.cyvetix.publishertopdf"})  // their System.currentTimeMillis() follows the simulated clock
public class ConversionWorkersTest {

    private static Process server;
    private static String address;
    private Application context;
    private AppPreferences settings;

    @BeforeClass
    public static void startServer() throws Exception {
        // Launches the server's source file directly with the running JDK's java, passing 0;
        // standard error is merged into the output, so the first line is read whichever stream
        // wrote it.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ConversionServer.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The address is the text after the last space of the first line: a line 'a b host:port'
        // gives 'host:port'. If the process ends without output, readLine gives null and this
        // throws.
        address = line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears the database singleton through reflection so no test reuses an earlier test's
        // database.
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        TransferState.setInstance(null);
        // Runs each task at once on the calling thread, so work runs inside enqueue or inside the
        // looper call that makes its delay elapse.
        Executor sync = Runnable::run;
        Configuration config = new Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build();
        // The last argument asks for WorkManager's test database; setDelegate makes
        // WorkManager.getInstance return this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(sync), true));
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        settings = new AppPreferences(context);
        settings.setIpAddress(address);
    }

    /** Queues a file for upload as MainActivity.startConversion does. */
    private ConversionJob queue(String name, String content, String conversion) throws Exception {
        File source = new File(context.getFilesDir(), name);
        Files.write(source.toPath(), content.getBytes(StandardCharsets.UTF_8));
        ConversionJob job = new ConversionJob();
        job.setFileName(name);
        job.setFilePath(source.getPath());
        job.setJobId(UUID.randomUUID().toString());
        job.setConversionType(conversion);
        job.setLocalConversionType(conversion);
        // The extension is what follows the last dot: 'minutes.txt' gives 'txt'; a name without a
        // dot gives the whole name, since lastIndexOf returns -1.
        job.setExtension(name.substring(name.lastIndexOf('.') + 1));
        job.setConversionStatus("RUNNING");
        // The queue starts at state 1; the tests below expect 2 after upload, 4 after download, 5
        // for a failed conversion and 8 for a job without a file.
        job.setState(1);
        settings.addFile(job);
        settings.addUploading(job);
        ConversionPollJob.enqueueUpload();
        // Half a second of simulated time lets the upload work run before the caller looks at the
        // job.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return job;
    }

    // Finds the job with the same id in the saved queue; null if absent, so a caller's getState
    // then throws.
    private ConversionJob stored(ConversionJob job) {
        for (ConversionJob j : settings.getFilesInQueue()) {
            if (j.getJobId().equals(job.getJobId())) return j;
        }
        return null;
    }

    private WorkInfo polling() throws Exception {
        // Requires exactly one work tagged polling; none or several fails the test here.
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag("polling").get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    private static boolean polled(WorkInfo info) {
        // Counts as polled once the work has left ENQUEUED or has been attempted at least once.
        return info.getState() != WorkInfo.State.ENQUEUED || info.getRunAttemptCount() > 0;
    }

    private Notification posted(String text) {
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    /** Runs the workers in simulated time, a minute a step, until the notification is posted. */
    private Notification awaitNotification(String text) throws Exception {
        // At most 150 rounds: each gives the server and worker threads half a second of real time,
        // then moves simulated time a minute, so up to 75 real seconds and 150 simulated minutes.
        for (int i = 0; i < 150 && posted(text) == null; i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        }
        return posted(text);
    }

    @Test
    public void paidJobIsUploadedPolledAfterSevenSecondsAndDownloaded() throws Exception {
        // A subscribed user gets the short first poll delay that this test brackets.
        settings.setUserSubscribed(true);
        ConversionJob job = queue("minutes.txt", "Minutes of the spring meeting", "2PDF");

        assertEquals(2, stored(job).getState());
        // Brackets the first poll: 6.9 more simulated seconds are too few, 0.2 after that are
        // enough.
        ShadowLooper.idleMainLooper(6900, TimeUnit.MILLISECONDS);
        assertFalse(polled(polling()));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(polled(polling()));

        Notification done = awaitNotification("minutes.txt is ready");
        assertNotNull(done);
        assertEquals("Conversion complete", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Conversions", done.getChannelId());
        ConversionJob result = stored(job);
        assertEquals(4, result.getState());
        // Needs the pdftotext tool on PATH; '-' sends the extracted text to standard output.
        Process text = new ProcessBuilder("pdftotext", result.getFilePath(), "-").start();
        assertTrue(new String(text.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Minutes of the spring meeting"));
    }

    /** A finished conversion's row shows the converted file's name, built from the source's. */
    @Test
    public void finishedConversionIsShownUnderItsConvertedName() {
        ConversionJob job = new ConversionJob();
        job.setFileName("notes.txt");
        job.setLocalConversionType("2PDF");
        ConversionResultHandler handler = new ConversionResultHandler(context);
        handler.setItems(new ArrayList<>(List.of(job)));

        handler.onConversionSucceeded(0);

        assertEquals("notes.pdf", job.getDisplayName());
    }

    /** Each conversion that succeeds starts a download of its own. */
    @Test
    public void everySucceededConversionStartsTheDownloader() throws Exception {
        ArrayList<ConversionJob> jobs = new ArrayList<>();
        for (String name : List.of("a.txt", "b.txt")) {
            ConversionJob job = new ConversionJob();
            job.setFileName(name);
            job.setJobId(UUID.randomUUID().toString());
            job.setLocalConversionType("2PDF");
            jobs.add(job);
        }
        ConversionResultHandler handler = new ConversionResultHandler(context);
        handler.setItems(jobs);

        handler.onConversionSucceeded(0);
        handler.onConversionSucceeded(1);

        // Two succeeded conversions must give two downloader works, not one shared or replaced
        // work.
        assertEquals(2, WorkManager.getInstance(context).getWorkInfosByTag("downloader").get().size());
    }

    /** A queued job whose file is missing fails alone; the job after it is still uploaded. */
    @Test
    public void jobWithoutAFileFailsAndTheQueueGoesOn() throws Exception {
        // No file is written and no path is set, so its upload cannot find a file.
        ConversionJob lost = new ConversionJob();
        lost.setFileName("lost.txt");
        lost.setJobId(UUID.randomUUID().toString());
        lost.setState(1);
        settings.addFile(lost);
        settings.addUploading(lost);
        ConversionJob job = queue("later.txt", "Later", "2PDF");

        // The missing file fails only its own job (8) while the next job still reaches 2.
        assertEquals(8, stored(lost).getState());
        assertEquals(2, stored(job).getState());
    }

    /** A status request that fails, as without network, asks for another poll. */
    @Test
    public void failedStatusRequestIsPolledAgain() {
        ConversionJob job = new ConversionJob();
        job.setJobId(UUID.randomUUID().toString());
        settings.addProcessing(job);
        // Port 1 on the loopback address normally has no listener, so the status request fails at
        // once.
        settings.setIpAddress("127.0.0.1:1");

        assertTrue(PollingJob.poll(context));
    }

    /** The job services stay started until their thread calls jobFinished. */
    @Test
    public void jobsRunUntilTheirThreadFinishes() throws Exception {
        for (Class<? extends JobService> type : List.of(UploadingJob.class, OnePollJob.class)) {
            JobService job = Robolectric.setupService(type);
            // By the JobService contract, true from onStartJob means the work goes on elsewhere
            // and ends with jobFinished; the loop below waits for that call.
            assertTrue(job.onStartJob(null));
            while (!shadowOf(job).getIsJobFinished()) Thread.sleep(20);
        }
    }

    /** The app's task removed before a job's thread has begun its work just stops the service. */
    @Test
    public void taskRemovedBeforeTheWorkBeginsStopsTheService() {
        for (Class<? extends JobService> type : List.of(UploadingJob.class, DownloadFileJob.class)) {
            JobService job = Robolectric.setupService(type);
            // onStartJob is never called here, so no work thread has begun.
            job.onTaskRemoved(new Intent());
            assertTrue(shadowOf(job).isStoppedBySelf());
        }
    }

    @Test
    public void freeUsersFirstPollWaitsAnHour() throws Exception {
        queue("agenda.txt", "Agenda", "2PDF");

        // 59 simulated minutes after queueing there is no poll yet; at 61 there is, so the first
        // poll falls between.
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES);
        assertFalse(polled(polling()));
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(polled(polling()));
    }

    /** With Play services a push starts polling instead; MainActivity's start runs OnePollJob. */
    @Test
    public void failedConversionFoundByOnePollPostsFailureNotification() throws Exception {
        settings.setPlayServicesAvailable(true);
        ConversionJob job = queue("broken.pdf", "not a pdf", "PDF2TXT");
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("polling").get().isEmpty());

        // Up to 60 rounds, each with half a second of real time, repeat the one-poll cycle until
        // the failure notification appears.
        for (int i = 0; i < 60 && posted("broken.pdf could not be converted") == null; i++) {
            Thread.sleep(500);
            ConversionResultHandler.scheduleOnePoll(context);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Robolectric's JobScheduler only records jobs, so the test checks that job id 1
            // targets OnePollJob and then runs the service itself.
            assertEquals(OnePollJob.class.getName(), shadowOf(scheduler).getPendingJob(1).getService().getClassName());
            OnePollJob service = Robolectric.setupService(OnePollJob.class);
            service.onStartJob(null);
            while (!shadowOf(service).getIsJobFinished()) Thread.sleep(20);
            // Runs tasks the job posted to the main looper before posted is checked again.
            ShadowLooper.idleMainLooper();
        }

        Notification failed = posted("broken.pdf could not be converted");
        assertNotNull(failed);
        assertEquals("Conversion failed", failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(5, stored(job).getState());
    }

    @Test
    public void conversionRunningPastTheLimitIsFailedAndPollingStops() throws Exception {
        settings.setUserSubscribed(true);
        ConversionJob job = queue("report.txt", "Annual report", "2PDF");

        // Three simulated hours pass in one step; the idle below runs all work now due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(180));
        ShadowLooper.idleMainLooper();

        assertEquals(5, stored(job).getState());
        assertNotNull(posted("report.txt could not be converted"));
        assertEquals(WorkInfo.State.CANCELLED, polling().getState());
    }

    @Test
    public void pushMessageSchedulesAPoll() throws Exception {
        // The messaging service gets one MESSAGING_EVENT start command, which passes a
        // RemoteMessage to onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        // The poll the push scheduled has already run to completion: its work is SUCCEEDED after
        // one idle.
        assertEquals(WorkInfo.State.SUCCEEDED, polling().getState());
    }
}
