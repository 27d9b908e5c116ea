/*
 * Runs PDF conversion as a JobScheduler job. scheduleJob packs quality, size and a one-file flag
 * into a PersistableBundle and queues job id 3. When the system starts the job, onStartJob hands
 * all the work to a new thread, which copies the extras into fields, builds a PdfConverter from
 * them, runs convertDocuments and reports completion. readJobExtras must run before the converter
 * is built, because the constructor takes the field values.
 */
package com.cyvetix.publishertopdf.pdfcreation;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class PDFCreationJob extends JobService {

    /**
     * Replaced by a new converter on each start.
     */
    PdfConverter pdfCreator;
    private int quality;
    private int size;
    private boolean asOneFile;

    /**
     * Returning true tells the system the work goes on after this method returns, so the job stays
     * active until jobFinished is called.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        Thread pdfCreationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readJobExtras(params);  // Get extras, method defined below
                pdfCreator = new PdfConverter(PDFCreationJob.this, quality, size, asOneFile);
                pdfCreator.convertDocuments();
                // false asks the system not to reschedule; this runs only once convertDocuments
                // has returned.
                jobFinished(params, false);
            }
        });
        pdfCreationThread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled; the worker thread is not
        // interrupted here.
        return false;
    }

    /**
     * The keys must match the ones readJobExtras reads.
     */
    public static PersistableBundle buildExtras(int quality, int size, int asOneFile){
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("pdfcreation_quality", quality);
        extras.putInt("pdfcreation_size", size);
        extras.putInt("pdfcreation_asonefile", asOneFile);
        return extras;
    }

    public void readJobExtras(JobParameters params){
        quality = params.getExtras().getInt("pdfcreation_quality");
        size = params.getExtras().getInt("pdfcreation_size");
        // Zero gives false and any other value gives true; for example, 1 or -1 both produce one
        // combined file.
        if (params.getExtras().getInt("pdfcreation_asonefile") == 0){
            asOneFile = false;
        } else
        {
            asOneFile = true;
        }
    }

    public static void scheduleJob(Context context, int quality, int size, int asOneFile){
        JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // The fixed id 3 means scheduling again replaces any pending job with that id. The job
        // runs no sooner than 500 ms after scheduling, and the 1000 ms deadline forces a run by
        // then.
        JobInfo job = new JobInfo.Builder(3, new ComponentName(context, PDFCreationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)  //  ms
                .setOverrideDeadline(1000).setExtras(buildExtras(quality, size, asOneFile)).build();
        // If the scheduler service is unavailable, nothing is scheduled and no error is reported.
        if(js!=null){
            js.schedule(job);
        }

    }
}
