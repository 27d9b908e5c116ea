/*
 * Runs PdfDeliveryHelper.processPendingConversions as a JobScheduler job on a new thread, then
 * reports completion without asking for a reschedule.
 */
package com.cyvetix.publishertopdf.pdfcreation;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class PDFDeliveryJob extends JobService {

    PdfDeliveryHelper worker;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Thread pdfDeliveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                worker = new PdfDeliveryHelper(PDFDeliveryJob.this);
                worker.processPendingConversions();
                jobFinished(params, false);
            }
        });
        pdfDeliveryThread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped delivery job is not rescheduled.
        return false;
    }
}
