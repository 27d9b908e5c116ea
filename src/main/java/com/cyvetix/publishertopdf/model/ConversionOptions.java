/*
 * Binds conversion jobs to RecyclerView rows, drawing each row from the job at the same index in
 * TransferState's file list and choosing the row's look and handlers by the job's numeric state.
 * Done rows open the converted file. Failed rows show the error, and for two states they add a
 * retry button that queues a fresh copy of the job. Running rows show progress bars fed from
 * TransferState's shared upload or download percentage. Retries touch state shared with the rest
 * of the app: TransferState's queue, the AppPreferences records, and work scheduled 200 ms later
 * on the main thread.
 */
package com.cyvetix.publishertopdf.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.conversion.ConversionManager;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.activities.MainActivity;
import com.cyvetix.publishertopdf.activities.PdfRenderActivity;
import com.cyvetix.publishertopdf.jobs.DownloadProcessor;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * User interface for the conversion list which can have several entries with different status
 */
public class ConversionOptions extends RecyclerView.Adapter<FileViewHolder> {

    /**
     * Host activity, used for resources, starting activities, and showing or hiding the context
     * menu.
     */
    private MainActivity activity;
    /**
     * The row count comes from this list, and the menu handlers pass its entries, while binding
     * reads TransferState's file list by the same index, so the two lists are expected to line up.
     */
    private List<ConversionJob> jobs;
    /**
     * List returned by TransferState's getQueue(); the upload retry empties it and puts the new
     * job in it before startConversion runs.
     */
    private ArrayList<ConversionJob> jobList;
    /**
     * Stored job records; retries remove the old job's entries here, and done rows check it for a
     * subscription before opening a file.
     */
    private AppPreferences jobTracker;
    private DownloadProcessor downloadProcessor;
    private FirebaseAnalytics analytics;

    /**
     * Default constructor
     * @param activity  main activity to derive UI elements and other app components
     * @param jobs the conversions currently available in the app
     * @param context context to access various components
     */
    public ConversionOptions(MainActivity activity, List<ConversionJob> jobs, Context context) {
        this.jobs = jobs;
        this.activity = activity;
        jobList = TransferState.getInstance(activity).getQueue();
        jobTracker = new AppPreferences(activity);
        downloadProcessor = new DownloadProcessor(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public int getItemCount() {
        // Counts the jobs list, not TransferState's file list.
        return jobs.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final FileViewHolder holder, int position) {
        // Backgrounds alternate: odd positions such as 1 and 3 get background_2, and even ones,
        // including 0, get background_3.
        if (position % 2 == 1) {
            holder.rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.background_2));
        } else {
            holder.rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.background_3));
        }
        // Each bind records this holder on the job, so code that holds the job can reach its row.
        TransferState.getInstance(activity).getFiles().get(position).setViewHolder(holder);
        // Only the last extension is dropped: "report.pub" shows as "report" and "a.b.pdf" as
        // "a.b"; a name without a dot shows unchanged.
        String name = TransferState.getInstance(activity).getFiles().get(position).getFileName();
        if (TransferState.getInstance(activity).getFiles().get(position).getFileName().contains(".")) {
            name = TransferState.getInstance(activity).getFiles().get(position).getFileName().substring(0, TransferState.getInstance(activity).getFiles().get(position).getFileName().lastIndexOf('.'));
        }
        holder.filenameTextView.setText(name);
        // Default status text for any state; the branches below replace it for done, failed and
        // running rows.
        holder.statusTextView.setText(ConversionUtils.getStatusText(TransferState.getInstance(activity).getFiles().get(position).getState(), activity));
        // a recycled holder drops its last row's open and retry handlers
        holder.itemView.setOnClickListener(null);
        holder.tryAgainIcon.setVisibility(View.GONE);
        holder.tryAgainIcon.setOnClickListener(null);

        // DONE
        if (TransferState.getInstance(activity).getFiles().get(position).getState() == 4) {
            // Done rows end up showing the job's display name, which replaces the date set first,
            // in gray with all progress views hidden.
            holder.statusTextView.setText(TransferState.getInstance(activity).getFiles().get(position).getDate());
            holder.statusTextView.setTextColor(activity.getResources().getColor(R.color.gray_text));
            holder.primaryProgressBar.setVisibility(View.INVISIBLE);
            holder.secondaryProgressBar.setVisibility(View.INVISIBLE);
            holder.progressBarTextView.setVisibility(View.INVISIBLE);
            holder.statusTextView.setText(TransferState.getInstance(activity).getFiles().get(position).getDisplayName());
            holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ConversionUtils.getIconResource(TransferState.getInstance(activity).getFiles().get(position), activity)));
            holder.dropDownIcon.setVisibility(View.VISIBLE);
            holder.dropDownLayout.setVisibility(View.VISIBLE);
            // Both the drop-down tap and the long press open the context menu for the row's
            // adapter position, read at click time so the index stays right after rows move.
            holder.dropDownLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any open menu is closed before the file opens.
                    activity.hideMenu();

                    // 2PDF open embedded viewer
                    if (TransferState.getInstance(activity).getFiles().get(position).getConversionType().equals("2PDF")) {
                        Intent intent = new Intent(activity, PdfRenderActivity.class);
                        intent.putExtra("position", position);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                    // otherwise open with default app
                    else {
                        // Other types hand the file at filePath to an outside app.
                        File file = new File(TransferState.getInstance(activity).getFiles().get(holder.getAdapterPosition()).getFilePath());
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Intent intent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            target.setDataAndType(FileProvider.getUriForFile(activity, "com.cyvetix.publishertopdf.fileprovider", file), ConversionManager.getMimeType(TransferState.getInstance(activity).getFiles().get(holder.getAdapterPosition())));
                            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(target, activity.getString(R.string.open_file));
                        } else {
                            target.setDataAndType(Uri.fromFile(file), ConversionManager.getMimeType(TransferState.getInstance(activity).getFiles().get(holder.getAdapterPosition())));
                            intent = Intent.createChooser(target, activity.getString(R.string.open_file));
                        }
                        // The chooser is wrapped in another chooser, and queryIntentActivities on
                        // it decides whether anything can be launched; if nothing resolves, a
                        // toast is shown instead.
                        Intent i = Intent.createChooser(intent, activity.getString(R.string.open_file));
                        boolean appInstalled = activity.getPackageManager().queryIntentActivities(i, 0).size() > 0;
                        if (appInstalled) {
                            // For subscribers, the opened flag is recorded before the viewer
                            // starts.
                            if (jobTracker.hasUserSubscription()) {
                                jobTracker.setFileOpened(true);
                            }
                            activity.startActivity(i);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.no_app_installed), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        // FAIL
        if (TransferState.getInstance(activity).getFiles().get(position).getState() == 6 ||
                TransferState.getInstance(activity).getFiles().get(position).getState() == 5 ||
                TransferState.getInstance(activity).getFiles().get(position).getState() == 7 ||
                TransferState.getInstance(activity).getFiles().get(position).getState() == 8 ||
                TransferState.getInstance(activity).getFiles().get(position).getState() == 9)
        {
            // States 5 through 9 are failures, shown in red with progress hidden; only 8 and 9 get
            // a retry button, and the others get just the context menu.
            holder.statusTextView.setText(ConversionUtils.getStatusText(TransferState.getInstance(activity).getFiles().get(position).getState(), activity));
            holder.statusTextView.setTextColor(activity.getResources().getColor(R.color.red));
            holder.primaryProgressBar.setVisibility(View.INVISIBLE);
            holder.secondaryProgressBar.setVisibility(View.INVISIBLE);
            holder.progressBarTextView.setVisibility(View.INVISIBLE);
            // State 8 is retried as a new upload.
            if (TransferState.getInstance(activity).getFiles().get(position).getState() == 8) {
                holder.tryAgainIcon.setVisibility(View.VISIBLE);
                holder.tryAgainIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Spins the icon once through 360 degrees in 300 ms around its own centre
                        // (pivot type 1 with 0.5 and 0.5).
                        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, 1, 0.5f, 1, 0.5f);
                        anim.setDuration(300);
                        holder.tryAgainIcon.startAnimation(anim);
                        // The retry is a fresh ConversionJob passed through copyConversion
                        // together with the current row's job. It then gets state 1, status
                        // RUNNING, the current time as its start time and a new name from
                        // generateUniqueName as its job id, so it is tracked as a separate job.
                        ConversionJob upload = new ConversionJob();
                        ConversionUtils.copyConversion(TransferState.getInstance(activity).getFiles().get(holder.getAdapterPosition()), upload);
                        upload.setState(1);
                        upload.setConversionStatus("RUNNING");
                        upload.setStartTime(System.currentTimeMillis());
                        upload.setJobId(ConversionUtils.generateUniqueName());
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)", "List").putCustomAttribute("Try again (Status)", "Upload failed"));
                        Bundle bundle = ConversionUtils.buildBundle("Try_again_UI", "List","Try_again_Status", "Upload failed");
                        analytics.logEvent("A_UI_Actions", bundle);
                        // The queue is emptied and then holds only the retry, so startConversion
                        // works on this job alone.
                        jobList.clear();
                        jobList.add(upload);
                        // The failed job's records are dropped from AppPreferences before the new
                        // run starts.
                        jobTracker.removeFileByNameAndJob(TransferState.getInstance(activity).getFiles().get(position));
                        jobTracker.removeUploading(TransferState.getInstance(activity).getFiles().get(position));
                        // startConversion runs 200 ms later on the main looper, after the click
                        // handler and the animation start have returned.
                        Handler mHandler = new Handler(activity.getMainLooper());
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.startConversion();
                            }
                        }, 200);
                    }
                });
                holder.dropDownIcon.setVisibility(View.VISIBLE);
                holder.dropDownLayout.setVisibility(View.VISIBLE);
                holder.dropDownLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        return false;
                    }
                });
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ConversionUtils.getIconResource(TransferState.getInstance(activity).getFiles().get(position), activity)));
            } else {
                boolean errorDownload;
                // State 9 is retried as a new download; states 5, 6 and 7 fall through to the last
                // branch, which has no retry.
                if (TransferState.getInstance(activity).getFiles().get(position).getState() == 9) {
                    errorDownload = true;
                } else {
                    errorDownload = false;
                }
                if (errorDownload) {
                    holder.tryAgainIcon.setVisibility(View.VISIBLE);
                    holder.tryAgainIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, 1, 0.5f, 1, 0.5f);
                            anim.setDuration(300);
                            holder.tryAgainIcon.startAnimation(anim);
                            // The download retry uses a copied job set to state 3, so once
                            // TransferState reports the change, binding shows the row with the
                            // download progress bar.
                            ConversionJob download = new ConversionJob();
                            ConversionUtils.copyConversion(TransferState.getInstance(activity).getFiles().get(holder.getAdapterPosition()), download);
                            download.setState(3);
                            TransferState.getInstance(activity).notifyFileChanged(download);
                            // Records are swapped: the failed job's file and downloading entries
                            // are removed, and the new job is added to both.
                            jobTracker.removeFileByNameAndJob(TransferState.getInstance(activity).getFiles().get(holder.getAdapterPosition()));
                            jobTracker.removeDownloading(TransferState.getInstance(activity).getFiles().get(holder.getAdapterPosition()));
                            jobTracker.addFile(download);
                            jobTracker.addDownloading(download);
                            Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)", "List").putCustomAttribute("Try again (Status)", "Download failed"));
                            Bundle bundle = ConversionUtils.buildBundle("Try_again_UI", "List","Try_again_Status", "Download failed");
                            analytics.logEvent("A_UI_Actions", bundle);
                            // After 200 ms on the main looper, the download worker is enqueued and
                            // the UI is refreshed.
                            Handler mHandler = new Handler(activity.getMainLooper());
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        downloadProcessor.enqueueDownloadWorker();
                                        activity.updateUI();
                                }
                            }, 200);

                        }
                    });
                    holder.dropDownIcon.setVisibility(View.VISIBLE);
                    holder.dropDownLayout.setVisibility(View.VISIBLE);
                    holder.dropDownLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        }
                    });
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                            return false;
                        }
                    });
                    holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ConversionUtils.getIconResource(TransferState.getInstance(activity).getFiles().get(position), activity)));
                } else {
                    // Failure states 5, 6 and 7 offer only the context menu.
                    holder.tryAgainIcon.setVisibility(View.GONE);
                    holder.tryAgainIcon.setOnClickListener(null);
                    holder.dropDownIcon.setVisibility(View.VISIBLE);
                    holder.dropDownLayout.setVisibility(View.VISIBLE);
                    holder.dropDownLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        }
                    });
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                            return false;
                        }
                    });
                    holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ConversionUtils.getIconResource(TransferState.getInstance(activity).getFiles().get(position), activity)));
                }
            }
        }

        // IN PROGRESS
        if (TransferState.getInstance(activity).getFiles().get(position).getState() == 1 ||
                TransferState.getInstance(activity).getFiles().get(position).getState() == 10 ||
                TransferState.getInstance(activity).getFiles().get(position).getState() == 2 ||
                TransferState.getInstance(activity).getFiles().get(position).getState() == 3) {
            // States 1, 2, 3 and 10 show gray status text and hide the drop-down, so the menu
            // opens only by long press.
            holder.statusTextView.setText(ConversionUtils.getStatusText(TransferState.getInstance(activity).getFiles().get(position).getState(), activity));
            holder.statusTextView.setTextColor(activity.getResources().getColor(R.color.gray_text));
            holder.dropDownIcon.setVisibility(View.INVISIBLE);
            holder.dropDownLayout.setVisibility(View.GONE);
            // States 2 and 1 show only the primary bar, without a percentage.
            if (TransferState.getInstance(activity).getFiles().get(position).getState() == 2){
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ConversionUtils.getIconResource(TransferState.getInstance(activity).getFiles().get(position), activity)));
                holder.primaryProgressBar.setVisibility(View.VISIBLE);
                holder.secondaryProgressBar.setVisibility(View.INVISIBLE);
                holder.progressBarTextView.setVisibility(View.INVISIBLE);
            } else if (TransferState.getInstance(activity).getFiles().get(position).getState() == 1) {
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ConversionUtils.getIconResource(TransferState.getInstance(activity).getFiles().get(position), activity)));
                holder.primaryProgressBar.setVisibility(View.VISIBLE);
                holder.secondaryProgressBar.setVisibility(View.INVISIBLE);
                holder.progressBarTextView.setVisibility(View.INVISIBLE);
            } else if (TransferState.getInstance(activity).getFiles().get(position).getState() == 10) {
                    // State 10 shows upload progress. The percentage comes from TransferState, not
                    // from this job, so a value of 42 fills the bar to 42 and shows the text "42
                    // %".
                    holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ConversionUtils.getIconResource(TransferState.getInstance(activity).getFiles().get(position), activity)));
                    holder.primaryProgressBar.setVisibility(View.INVISIBLE);
                    holder.secondaryProgressBar.setVisibility(View.VISIBLE);
                    holder.secondaryProgressBar.setProgress(TransferState.getInstance(activity).getUploadProgress());
                    holder.progressBarTextView.setVisibility(View.VISIBLE);
                    holder.progressBarTextView.setText(TransferState.getInstance(activity).getUploadProgress() + " %");
            } else {
                // The remaining state, 3, shows TransferState's download percentage in the same
                // way.
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ConversionUtils.getIconResource(TransferState.getInstance(activity).getFiles().get(position), activity)));
                holder.primaryProgressBar.setVisibility(View.INVISIBLE);
                holder.secondaryProgressBar.setVisibility(View.VISIBLE);
                holder.secondaryProgressBar.setProgress(TransferState.getInstance(activity).getDownloadProgress());
                holder.progressBarTextView.setVisibility(View.VISIBLE);
                holder.progressBarTextView.setText(TransferState.getInstance(activity).getDownloadProgress() + " %");
            }
            // While a job is running, long press is the only way to open the menu.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    activity.showContextMenu(jobs.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                    return false;
                }
            });
        }
    }

    @Override
    @NonNull
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates recyclerview_item2 without attaching it, since RecyclerView adds the view to
        // the parent itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.recyclerview_item2, parent, false);
        return new FileViewHolder(view);
    }
}
