package com.cyvetix.publishertopdf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import app.conversion.ConversionManager;
import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IabHelper;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.jobs.DownloadProcessor;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.a_2;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private AlertDialog dialog;
    private AlertDialog progressDialog;
    private ArrayList<ConversionJob> selectedFiles;
    private ArrayList<String> fileNames;

    private FrameLayout contentContainer;

    private CoordinatorLayout coordinatorLayout;
    private DownloadProcessor conversionJob;
    private a_2 remoteConfigClient;
    private AlertDialog infoDialog;
    private AppPreferences settings;
    private FirebaseAnalytics firebaseAnalytics;
    private IapManager iapManager;
    private boolean billingReady;
    private boolean canUpgrade;
    private boolean initialized;
    private int retryCount = 0;
    private boolean busy;
    private IabHelper.OnSetupFinishedListener purchaseListener;

    private ImageView addFileButton;

    // Shows the context menu for a list item; the layout and its actions depend on the item's status.
    public void showContextMenu(final ConversionJob job, final int position) {

        // Any earlier menu is hidden before a new one is built, so only one context menu is
        // visible at a time.
        hideMenu();

        // The status groups below do not overlap, so at most one menu is built. An item with any
        // status outside 1–10 gets no menu, but it still has hideMenu applied.
        if (job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 2
                || job.getStatus() == 3) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_cancel, null);
            View action_cancel = customLayoutView.findViewById(R.id.action_cancel);

            final AlertDialog cancelContextMenuDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(customLayoutView)
                    .create();

            cancelContextMenuDialog.show();

            action_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The status is read again from TransferState at the click, not from the job
                    // argument, because a worker may have moved the item on while the menu was
                    // open. Statuses 1 and 10 become 8, 3 becomes 9, and anything else, including
                    // 2, becomes 7. The status-8 and status-9 menus below offer retry for upload
                    // failure and download failure.
                    if (TransferState.getInstance(MainActivity.this).getFiles().get(position).getStatus() == 1 || TransferState.getInstance(MainActivity.this).getFiles().get(position).getStatus() == 10) {
                        TransferState.getInstance(MainActivity.this).getFiles().get(position).setStatus(8);
                        TransferState.getInstance(MainActivity.this).setUploadCancelled(true);
                        TransferState.getInstance(MainActivity.this).setUploadProgress(0);
                        // Cancelling by tag stops every queued or running upload worker, not only
                        // this item's. The cancelled flag and zeroed progress are set before the
                        // cancel so shared state already reads as cancelled when a worker stops.
                        WorkManager.getInstance().cancelAllWorkByTag("upload_worker");
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled","Uploading"));
                        firebaseAnalytics.a("A_Conversions", ConversionUtils.buildBundle("Cancelled"
                                ,"Uploading",null,null));
                        if (settings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled","Uploading"));
                            firebaseAnalytics.a("A_Conversions_Paid", ConversionUtils.buildBundle("Cancelled"
                                    ,"Uploading",null,null));
                        }
                    } else if(TransferState.getInstance(MainActivity.this).getFiles().get(position).getStatus() == 3) {
                        TransferState.getInstance(MainActivity.this).getFiles().get(position).setStatus(9);
                        TransferState.getInstance(MainActivity.this).setDownloadCancelled(true);
                        TransferState.getInstance(MainActivity.this).setDownloadProgress(0);
                        WorkManager.getInstance().cancelAllWorkByTag("download_worker");
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled","Downloading"));
                        firebaseAnalytics.a("A_Conversions", ConversionUtils.buildBundle("Cancelled"
                                ,"Downloading",null,null));
                        if (settings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled","Downloading"));
                            firebaseAnalytics.a("A_Conversions_Paid", ConversionUtils.buildBundle("Cancelled"
                                    ,"Downloading",null,null));
                        }
                    } else {
                        TransferState.getInstance(MainActivity.this).getFiles().get(position).setStatus(7);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled","Converting"));
                        firebaseAnalytics.a("A_Conversions", ConversionUtils.buildBundle("Cancelled"
                                ,"Converting",null,null));
                        if (settings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled","Converting"));
                            firebaseAnalytics.a("A_Conversions_Paid", ConversionUtils.buildBundle("Cancelled"
                                    ,"Converting",null,null));
                        }
                    }

                    // The record is deleted after the status change in every branch, so
                    // persistence never keeps an item that the list shows as cancelled.
                    settings.deleteFileRecord(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                    settings.setFileCanceled(true);

                    updateUI2();
                    cancelContextMenuDialog.dismiss();
                }
            });
        }

        if (job.getStatus() == 6 || job.getStatus() == 5 || job.getStatus() == 7) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_remove, null);
            View action_remove_from_list = customLayoutView.findViewById(R.id.action_remove_from_list);

            final AlertDialog removeContextMenuDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(customLayoutView)
                    .create();

            removeContextMenuDialog.show();

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The size check only guards against an empty list. A position beyond the end
                    // of a non-empty list still throws, so position must stay in step with the
                    // list the adapter shows.
                    if (TransferState.getInstance(MainActivity.this).getFiles().size() > 0) {
                        settings.archiveFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    }
                    updateUI2();
                    removeContextMenuDialog.dismiss();
                }
            });
        }

        if (job.getStatus() == 8) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            View action_remove_from_list = customLayoutView.findViewById(R.id.action_remove_from_list);
            View action_try_again = customLayoutView.findViewById(R.id.action_try_again);
            View action_try_again_ui = customLayoutView.findViewById(R.id.action_try_again_ui);

            final AlertDialog upFailedContextDialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(customLayoutView)
                    .create();

            upFailedContextDialog.show();

            action_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(300);
                    action_try_again_ui.startAnimation(rotateAnimation);

                    // The retry works on a copy so the failed entry stays in the list as it is.
                    // The copy starts again at status 1 with a fresh session id, so the new upload
                    // is not tied to the old session.
                    ConversionJob conversion = new ConversionJob();
                    ConversionUtils.copyConversion(TransferState.getInstance(MainActivity.this).getFiles().get(position), conversion);

                    conversion.setStatus(1);
                    conversion.setWorkState("RUNNING");
                    conversion.setStartTime(System.currentTimeMillis());
                    conversion.setStartTime(System.currentTimeMillis());

                    String sessionID = ConversionUtils.generateUniqueName();
                    conversion.setSessionId(sessionID);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)","List")
                            .putCustomAttribute("Try again (Status)","Upload failed"));
                    firebaseAnalytics.a("A_UI_Actions", ConversionUtils.buildBundle("Try_again_UI","List",
                            "Try_again_Status","Upload failed"));

                    // startConversion reads selectedFiles, so the list is reduced to just this
                    // copy. A retry therefore never resubmits other earlier selections.
                    selectedFiles.clear();
                    selectedFiles.add(conversion);

                    // The failed entry's records are adjusted before the delayed start, so
                    // startConversion sees persistence without the old upload entry.
                    settings.addFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                    settings.deleteFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));

                    // The 200 ms delay on the main looper lets the dialog dismiss and the button
                    // animation begin before work starts. The dismiss call after it runs first.
                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startConversion();
                        }
                    }, 200);

                    upFailedContextDialog.dismiss();
                }
            });

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TransferState.getInstance(MainActivity.this).getFiles().size() > 0) {
                        settings.archiveFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    }
                    updateUI2();
                    upFailedContextDialog.dismiss();
                }
            });
        }

        if (job.getStatus() == 9) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            View action_remove_from_list = customLayoutView.findViewById(R.id.action_remove_from_list);
            View action_try_again = customLayoutView.findViewById(R.id.action_try_again);
            View action_try_again_ui = customLayoutView.findViewById(R.id.action_try_again_ui);

            final AlertDialog downFailedContextDialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(customLayoutView)
                    .create();

            downFailedContextDialog.show();

            action_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(300);
                    action_try_again_ui.startAnimation(rotateAnimation);

                    ConversionJob conversion = new ConversionJob();
                    ConversionUtils.copyConversion(TransferState.getInstance(MainActivity.this).getFiles().get(position), conversion);
                    // A download retry keeps the same remote session and only resets the status to
                    // 3. The state is told of the change before the download records are replaced,
                    // and removeFile followed by restoreFile re-registers the copy in that order.
                    conversion.setStatus(3);
                    TransferState.getInstance(MainActivity.this).notifyFileChanged(conversion);
                    settings.addFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                    settings.deleteDownloadEntry(TransferState.getInstance(MainActivity.this).getFiles().get(position));

                    settings.removeFile(conversion);
                    settings.restoreFile(conversion);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)","List")
                            .putCustomAttribute("Try again (Status)","Download failed"));
                    firebaseAnalytics.a("A_UI_Actions", ConversionUtils.buildBundle("Try_again_UI","List",
                            "Try_again_Status","Download failed"));

                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A new DownloadProcessor is created on each retry and stored in the
                            // field, replacing any earlier instance, before the download worker is
                            // enqueued.
                            conversionJob = new DownloadProcessor(MainActivity.this);
                            conversionJob.enqueueDownloadWorker();

                            updateUI2();
                        }
                    }, 200);

                    downFailedContextDialog.dismiss();
                }
            });

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TransferState.getInstance(MainActivity.this).getFiles().size() > 0) {
                        settings.archiveFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    }
                    updateUI2();
                    downFailedContextDialog.dismiss();
                }
            });
        }

        if (job.getStatus() == 4) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog, null);
            View action_view = customLayoutView.findViewById(R.id.action_view);
            View action_open = customLayoutView.findViewById(R.id.action_open);
            View action_share = customLayoutView.findViewById(R.id.action_share);
            View action_rename = customLayoutView.findViewById(R.id.action_rename);
            View action_remove_from_list = customLayoutView.findViewById(R.id.action_remove_from_list);
            View action_delete = customLayoutView.findViewById(R.id.action_delete);
            View action_details = customLayoutView.findViewById(R.id.action_details);

            // Viewing in-app through PdfRenderActivity is offered only for the "2PDF" mode. The
            // activity receives the list position, not the file, so the list must not change
            // before it reads that position.
            if(job.getConversionMode().equals("2PDF")) {
                action_view.setVisibility(View.VISIBLE);
            } else {
                action_view.setVisibility(View.GONE);
            }

            final AlertDialog contextMenuDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(customLayoutView)
                    .create();

            contextMenuDialog.show();

            action_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, PdfRenderActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                    contextMenuDialog.dismiss();
                }
            });

            action_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    File fileToOpen = new File(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFilePath());

                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);

                    Intent intent = null;
                    //open file from file system for api level 24 or above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(MainActivity.this,
                                "com.cyvetix.publishertopdf.fileprovider",
                                fileToOpen);
                        target.setDataAndType(uri, ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent = Intent.createChooser(target, getString(R.string.open_file));
                    }
                    else {
                        Uri uri = Uri.fromFile(fileToOpen);
                        target.setDataAndType(uri, ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                        intent = Intent.createChooser(target, getString(R.string.open_file));
                    }

                    // The chooser is checked with queryIntentActivities so that a missing viewer
                    // app shows a toast instead of an ActivityNotFoundException.
                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                    boolean isIntentSafe = activities.size() > 0;

                    if (isIntentSafe) {
                        // Subscribed users get their documents refreshed before the viewer opens.
                        if (settings.hasUserSubscription()) {
                            refreshDocuments();
                        }

                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_app_installed), Toast.LENGTH_LONG).show();
                    }

                    contextMenuDialog.dismiss();
                }
            });

            action_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri;
                    Intent intent;

                    File fileToOpen = new File(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFilePath());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        uri = FileProvider.getUriForFile(
                                MainActivity.this,
                                getPackageName() + ".fileprovider",
                                fileToOpen);

                        // The recipient list and EXTRA_EMAIL are filled with single spaces. This
                        // leaves the To field present but blank in mail apps.
                        String[] EMAIL = {" ", " "};

                        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(MainActivity.this)
                                .setEmailTo(EMAIL)
                                .setStream(uri);

                        intent = intentBuilder.getIntent();
                        intent.setType(ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                        intent.putExtra(Intent.EXTRA_EMAIL, " ");
                        // Only read permission is granted for sharing. Opening the file grants
                        // read and write.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent = new Intent(Intent.ACTION_SEND);
                        uri = Uri.fromFile(fileToOpen);
                        intent.setType(ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }

                    intent = Intent.createChooser(intent, getString(R.string.complete_action_using));

                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                    boolean isIntentSafe = activities.size() > 0;

                    if (isIntentSafe) {
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    contextMenuDialog.dismiss();
                }
            });

            action_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contextMenuDialog.dismiss();

                    View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.rename_dialog, null);
                    final EditText editText = (EditText) customLayoutView.findViewById(R.id.rename_edittext);

                    // The name is split at the last dot, so "report.v2.pdf" becomes "report.v2". A
                    // name without a dot gives index -1, and substring then throws.
                    int separatorIndex = TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName()
                            .lastIndexOf('.');
                    final String fileName = TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName().substring(0, separatorIndex);

                    editText.setText(fileName);

                    final AlertDialog renameDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(customLayoutView)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();

                    renameDialog.show();

                    // The positive button's listener is replaced after show() so that an invalid
                    // name keeps the dialog open. A listener set through the builder would always
                    // dismiss it.
                    Button okButton = renameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // A clash is reported only when the name actually changed, so
                            // confirming the unchanged name never shows "exists". An unchanged
                            // name also skips the whole rename and just closes the dialog.
                            if (ConversionUtils.hasExistingFile(editText.getText().toString(), TransferState.getInstance(MainActivity.this).getFiles().get(position), MainActivity.this) &&
                                    !fileName.equals(editText.getText().toString())) {
                                Toast.makeText(MainActivity.this, getString(R.string.filename_exists), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                if (!fileName.equals(editText.getText().toString())) {

                                    ConversionJob updated = new ConversionJob();

                                    String oldFileName = TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName();

                                    // The old path is captured from a copy before the list entry's
                                    // name and path are overwritten. The file is then renamed from
                                    // that path.
                                    ConversionUtils.copyConversion(TransferState.getInstance(MainActivity.this).getFiles().get(position), updated);

                                    File oldFile = new File(updated.getFilePath());

                                    // The extension is taken from the entry itself and appended,
                                    // so the user edits only the base name and cannot change the
                                    // type.
                                    TransferState.getInstance(MainActivity.this).getFiles().get(position).setFileName(editText.getText().toString() +
                                            ConversionManager.getFileExtension(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                                    File storageDirectory = ConversionManager.getStorageDirectory(MainActivity.this);

                                    // When no storage directory exists, the list entry's name is
                                    // already changed, but the file and its path are not.
                                    if (storageDirectory != null) {
                                        File newFile = new File(storageDirectory, TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName());

                                        TransferState.getInstance(MainActivity.this).getFiles().get(position).setFilePath(newFile.getPath());

                                        // An entry whose remote id is a single space has its
                                        // stored record updated under the old name. Any other
                                        // entry has its record deleted instead.
                                        if (TransferState.getInstance(MainActivity.this).getFiles().get(position).getRemoteId().equals(" ")) {
                                            settings.updateFile(TransferState.getInstance(MainActivity.this).getFiles().get(position), oldFileName);
                                        } else {
                                            settings.deleteFileRecord(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                                        }

                                        oldFile.renameTo(newFile);
                                        // Both the new and the old paths are scanned so that media
                                        // indexes add the new file and drop the stale entry.
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{newFile.getPath()},
                                                new String[]{ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position))}, null);
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{oldFile.getPath()},
                                                new String[]{ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position))}, null);

                                        updateUI2();
                                    } else {
                                        Toast.makeText(MainActivity.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                    }
                                }

                                renameDialog.dismiss();
                            }
                        }
                    });
                }
            });

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TransferState.getInstance(MainActivity.this).getFiles().size() > 0){
                        // Removing a finished item records it through addFile, the same call
                        // delete uses, while failed and in-progress items use archiveFile.
                        settings.addFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    }
                    updateUI2();
                    contextMenuDialog.dismiss();
                }
            });

            action_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A full copy of the list is taken before removal so undo can restore the
                    // exact previous order and contents with setFiles, instead of reinserting one
                    // entry at a possibly shifted index.
                    final ArrayList<ConversionJob> backup = ConversionUtils.copyConversions(TransferState.getInstance(MainActivity.this).getFiles());
                    final ConversionJob conversion = new ConversionJob();

                    // The removed entry is copied first because the list slot is about to
                    // disappear; later callbacks use this copy's file path, not the list.
                    ConversionUtils.copyConversion(TransferState.getInstance(MainActivity.this).getFiles().get(position), conversion);

                    TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    // The list entry disappears at once, but the file itself is deleted only when
                    // the snackbar dismisses without undo. Undo therefore needs to restore only
                    // the list and call settings.removeFile.
                    settings.addFile(conversion);
                    updateUI2();

                    Snackbar mSnackBar = Snackbar.a(coordinatorLayout, getString(R.string.file_deleted), Snackbar.LENGTH_SHORT);
                    mSnackBar.a(getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TransferState.getInstance(MainActivity.this).setFiles(backup);
                            settings.removeFile(conversion);
                            updateUI2();
                        }
                    });

                    mSnackBar.j();
                    mSnackBar.a(new Snackbar.b_2(){
                        @Override
                        public void a(Snackbar snackbar, int event) {
                            super.a(snackbar, event);
                            // 1: dismissed through the undo action
                            if (event != 1) {
                                File file = new File(conversion.getFilePath());
                                file.delete();
                                settings.addFile(conversion);
                                // The MIME type is looked up from the current list at the original
                                // position, and that entry was removed above. If the list is now
                                // shorter than position, get throws IndexOutOfBoundsException,
                                // which is swallowed here so the scan is skipped rather than
                                // crashing after the file is already gone.
                                try {
                                    MediaScannerConnection.scanFile(MainActivity.this.getApplicationContext(), new String[]
                                            {file.getPath()}, new String[]{ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position))}, null);
                                } catch (IndexOutOfBoundsException e) {
                                }
                            }
                        }
                    });

                    contextMenuDialog.dismiss();
                }
            });

            action_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contextMenuDialog.dismiss();

                    // The details dialog shows the stored strings for size and modified time as
                    // they are. Its OK button closes the dialog explicitly through its own
                    // listener.
                    View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.details_dialog, null);

                    TextView fileName = (TextView) customLayoutView.findViewById(R.id.details_file_name);
                    fileName.setText(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName());

                    TextView fileSize = (TextView) customLayoutView.findViewById(R.id.details_file_size);
                    fileSize.setText(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileSize());

                    TextView filePath = (TextView) customLayoutView.findViewById(R.id.details_file_path);
                    filePath.setText(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFilePath());

                    TextView fileLastModified = (TextView) customLayoutView.findViewById(R.id.details_last_modified);
                    fileLastModified.setText(TransferState.getInstance(MainActivity.this).getFiles().get(position).getLastModified());

                    final AlertDialog infoDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(customLayoutView)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();

                    infoDialog.show();

                    Button okButton = infoDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            infoDialog.dismiss();
                        }
                    });
                }
            });
        }
    }
}
