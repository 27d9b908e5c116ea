package com.cyvetix.publishertopdf;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private PersistantStorage mPersistantStorage;
    private boolean mFileInProcess;
    private boolean mSubscribed;
    private boolean mCancelled;
    private ArrayList<FileItem> mFileItemsForUpload;
    private CoordinatorLayout mCoordinatorLayout;
    private int mPosition;

    public void showContextDialog(final FileItem fileItem) {
        closeFabAnimation();
        // Items still in progress (waiting, uploading, converting or downloading) can only be cancelled
        if (fileItem.getFileStatus() == 1 || fileItem.getFileStatus() == 10
                || fileItem.getFileStatus() == 2 || fileItem.getFileStatus() == 3) {
            View viewInflated = LayoutInflater.from(this).inflate(R.layout.context_menu_dialog_cancel, null);
            final View cancelbutton = viewInflated.findViewById(R.id.action_cancel);
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setView(viewInflated)
                    .create();
            dialog.show();
            cancelbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileStatus() == 1 ||
                            ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileStatus() == 10) {
                        ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFileStatus(8);
                        ConversionDataCenter.get(MainActivity.this).setUploadCanceled(true);
                        ConversionDataCenter.get(MainActivity.this).setUploadPercent(0);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Cancelled", "Uploading"));

                    } else if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileStatus() == 3) {
                        ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFileStatus(9);
                        ConversionDataCenter.get(MainActivity.this).setDownloadCanceled(true);
                        ConversionDataCenter.get(MainActivity.this).setDownloadPercent(0);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Cancelled", "Downloading"));

                    } else {
                        ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFileStatus(7);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Cancelled", "Converting"));

                    }

                    mPersistantStorage.updateFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    mPersistantStorage.storeFileCanceled(true);
                    updateUI();
                    dialog.dismiss();


                }
            });
        }

        if (fileItem.getFileStatus() == 6 || fileItem.getFileStatus() == 5 || fileItem.getFileStatus() == 7) {
            View viewInflated = LayoutInflater.from(this).inflate(R.layout.context_menu_dialog_remove, null);
            final View removebocm = viewInflated.findViewById(R.id.action_remove_from_list);
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setView(viewInflated)
                    .create();
            dialog.show();
            removebocm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPersistantStorage.deleteFileItemWithJobId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    updateUI();
                    dialog.dismiss();
                }
            });

        }

        // Upload cancelled: offer to upload again or remove
        if (fileItem.getFileStatus() == 8) {
            View viewInflated = LayoutInflater.from(this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            final View removebocm = viewInflated.findViewById(R.id.action_remove_from_list);
            final View tryagainbutton = viewInflated.findViewById(R.id.action_try_again);
            final View tryagainUIbutton = viewInflated.findViewById(R.id.action_try_again_ui);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(viewInflated)
                    .create();
            dialog.show();

            tryagainbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF
                            , 0.5f);
                    rotate.setDuration(300L);
                    tryagainUIbutton.startAnimation(rotate);
                    FileItem fileItemForRetry = new FileItem();
                    Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), fileItemForRetry);
                    fileItemForRetry.setFileStatus(1);
                    fileItemForRetry.setConversionStatus("RUNNING");
                    fileItemForRetry.setDateInMillis(System.currentTimeMillis());
                    fileItemForRetry.setDateInMillis(System.currentTimeMillis());
                    String jobId = Utils.getExtendedJobID();
                    fileItemForRetry.setJobID(jobId);


                    Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                            .putCustomAttribute("Try again (UI)", "List")
                            .putCustomAttribute("Try again (Status)", "Upload failed"));

                    mFileItemsForUpload = new ArrayList<>();
                    mFileItemsForUpload.add(fileItemForRetry);
                    ConversionDataCenter.get(MainActivity.this).setUploadFileItems(mFileItemsForUpload);
                    mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    mPersistantStorage.deleteFileItemUploading(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));

                    Handler mainHandler = new Handler(MainActivity.this.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {

                            if (mPersistantStorage.loadSubscribed()) {
                                startFileUpload();
                            } else {
                                mCancelled = mPersistantStorage.loadFileCanceled();
                                mFileInProcess = mPersistantStorage.loadFileInProcess();
                                if (!mSubscribed) {
                                    if (!mFileInProcess || mCancelled == true) {
                                        showFreeConversionsDialog();
                                    } else {
                                        startFileUpload();
                                    }
                                } else {
                                    showFreeConversionsDialog();
                                }
                            }
                            dialog.dismiss();
                        }
                    };
                    mainHandler.postDelayed(myRunnable, 200L);

                }


            });


            removebocm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPersistantStorage.deleteFileItemWithJobId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    updateUI();
                    dialog.dismiss();
                }


            });

        }
        // Download cancelled: offer to download again or remove
        if (fileItem.getFileStatus() == 9) {
            View viewInflated = LayoutInflater.from(this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            final View removebocm = viewInflated.findViewById(R.id.action_remove_from_list);
            final View tryagainbutton = viewInflated.findViewById(R.id.action_try_again);
            final View tryagainUIbutton = viewInflated.findViewById(R.id.action_try_again_ui);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(viewInflated)
                    .create();
            dialog.show();

            tryagainbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF
                            , 0.5f);
                    rotate.setDuration(300L);
                    tryagainUIbutton.startAnimation(rotate);


                    FileItem fileItemForRetry = new FileItem();
                    Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), fileItemForRetry);
                    fileItemForRetry.setFileStatus(3);
                    ConversionDataCenter.get(MainActivity.this).setSelectedFileItemForUpload(fileItemForRetry);
                    mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    mPersistantStorage.deleteFileItemDownloading(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    mPersistantStorage.insertFileItem(fileItemForRetry);
                    mPersistantStorage.insertFileItemDownloading(fileItemForRetry);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                            .putCustomAttribute("Try again (UI)", "List")
                            .putCustomAttribute("Try again (Status)", "Download failed"));
                    Handler mainHandler = new Handler(MainActivity.this.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            startService(DownloadFileService.newIntent(MainActivity.this));
                            updateUI();

                        }
                    };
                    mainHandler.postDelayed(myRunnable, 200L);


                }


            });


            removebocm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPersistantStorage.deleteFileItemWithJobId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    updateUI();
                    dialog.dismiss();
                }


            });

        }

        // Finished conversion: full file menu
        if (fileItem.getFileStatus() == 4) {
            View viewInflated = LayoutInflater.from(this).inflate(R.layout.context_menu_dialog, null);
            final View openbutton = viewInflated.findViewById(R.id.action_open);
            final View sharebutton = viewInflated.findViewById(R.id.action_share);
            final View renamebutton = viewInflated.findViewById(R.id.action_rename);
            final View removebutton = viewInflated.findViewById(R.id.action_remove_from_list);
            final View deletebutton = viewInflated.findViewById(R.id.action_delete);
            final View detailsbutton = viewInflated.findViewById(R.id.action_details);
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setView(viewInflated)
                    .create();
            dialog.show();

            openbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean isIntentSafe = false;
                    Intent mfyintent = new Intent();
                    mfyintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mfyintent.setAction(Intent.ACTION_VIEW);
                    File mfyfile = new File(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileUri());
                    mfyintent.setDataAndType(Uri.fromFile(mfyfile), SoapHelper.getMimeType
                            (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition)));
                    mfyintent = Intent.createChooser(mfyintent, getString(R.string.open_file));
                    PackageManager mypackageManager = getPackageManager();
                    List<ResolveInfo> activities = mypackageManager.queryIntentActivities(mfyintent, 0);
                    isIntentSafe = activities.size() > 0;
                    if (isIntentSafe) {
                        if (mPersistantStorage.areFastConversionsPurchased()) {
                            fileOpened();
                        }

                        startActivity(mfyintent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_app_installed), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });

            sharebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean isIntentSafe = false;
                    Intent mfyintent = new Intent(Intent.ACTION_SEND);
                    mfyintent.setType(SoapHelper.getMimeType(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition)));
                    File mfyfile = new File(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileUri());
                    Uri mfyuri = Uri.fromFile(mfyfile);
                    mfyintent.putExtra(Intent.EXTRA_STREAM, mfyuri);
                    mfyintent = Intent.createChooser(mfyintent, getString(R.string.complete_action_using));
                    PackageManager mypackageManager = getPackageManager();
                    List<ResolveInfo> activities = mypackageManager.queryIntentActivities(mfyintent, 0);
                    isIntentSafe = activities.size() > 0;
                    if (isIntentSafe) {
                        startActivity(mfyintent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            });

            renamebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    View viewInflated = LayoutInflater.from(MainActivity.this).inflate(R.layout.rename_dialog, null);
                    final EditText editText = (EditText) viewInflated.findViewById(R.id.rename_edittext);
                    String currentFileName = ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFilename()
                            .substring(0, ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFilename().lastIndexOf('.'));
                    editText.setText(currentFileName);
                    final String filenameWithoutExtension = currentFileName;
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(viewInflated)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();
                    dialog.show();
                    Button okbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            if (Utils.checkIfFilenameExists(editText.getText().toString(), ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition)
                                    , MainActivity.this) && !filenameWithoutExtension.equals(editText.getText().toString())) {
                                Toast.makeText(MainActivity.this, getString(R.string.filename_exists), Toast.LENGTH_SHORT).show();
                            } else if (filenameWithoutExtension.equals(editText.getText().toString())) {
                                dialog.dismiss();
                            } else {

                                FileItem fileItemCopy = new FileItem();
                                String oldFilename = ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFilename();
                                Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), fileItemCopy);
                                File oldFile = new File(fileItemCopy.getFileUri());
                                ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFilename(editText.getText().toString() + SoapHelper.getOutputExtenstion(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition)));
                                File extFilesDir = SoapHelper.getDocumentsStorageDir(MainActivity.this);


                                if (extFilesDir != null) {
                                    File newFile = new File(extFilesDir, ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFilename());
                                    ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFileUri(newFile.getPath());
                                    if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getJobID().equals(" ")) {
                                        mPersistantStorage.updateFileItemWithoutJobId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition)
                                            , oldFilename);
                                    } else {
                                        mPersistantStorage.updateFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                                    }
                                    oldFile.renameTo(newFile);
                                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{newFile.getPath()}, new String[]{SoapHelper.getMimeType
                                                    (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition))},
                                            null);

                                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{oldFile.getPath()}, new String[]{SoapHelper.getMimeType
                                                    (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition))},
                                            null);
                                    updateUI();
                                } else {
                                    Toast.makeText(MainActivity.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        }
                    });
                }
            });

            removebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    updateUI();
                    dialog.dismiss();
                }
            });

            deletebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<FileItem> fileItemsTemp = Utils.copyFileItemArray(ConversionDataCenter.get(MainActivity.this).getFileItems());
                    final FileItem fileItem = new FileItem();
                    Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), fileItem);
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    mPersistantStorage.deleteFileItem(fileItem);
                    updateUI();


                    Snackbar snackbar = Snackbar
                            .make(mCoordinatorLayout, getString(R.string.file_deleted), Snackbar.LENGTH_SHORT)

                            .setAction(getString(R.string.undo), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {


                                    ConversionDataCenter.get(MainActivity.this).setFileItems(fileItemsTemp);
                                    mPersistantStorage.insertFileItem(fileItem);
                                    updateUI();
                                }
                            });

                    snackbar.show();

                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Delete the file for good unless the user tapped undo
                            if (event != DISMISS_EVENT_ACTION) {
                                File file = new File(fileItem.getFileUri());
                                file.delete();
                                mPersistantStorage.deleteFileItem(fileItem);
                                try {
                                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{SoapHelper.getMimeType
                                                    (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition))},
                                            null);
                                } catch (IndexOutOfBoundsException e) {

                                }

                            }
                        }
                    });


                    dialog.dismiss();

                }

            });

            detailsbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    View viewInflated = LayoutInflater.from(MainActivity.this).inflate(R.layout.details_dialog, null);
                    TextView filename = (TextView) viewInflated.findViewById(R.id.details_file_name);
                    filename.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFilename());
                    TextView filesize = (TextView) viewInflated.findViewById(R.id.details_file_size);
                    filesize.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileSize());
                    TextView filepath = (TextView) viewInflated.findViewById(R.id.details_file_path);
                    filepath.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileUri());
                    TextView lastmodified = (TextView) viewInflated.findViewById(R.id.details_last_modified);
                    lastmodified.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileDate());

                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(viewInflated)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();
                    dialog.show();
                    Button okbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }

            });

        }
    }
}
