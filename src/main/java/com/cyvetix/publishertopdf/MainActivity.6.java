package com.cyvetix.publishertopdf;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity{

    private PersistantStorage mPersistantStorage;

    private FrameLayout mFabMiniDeviceFiles;
    private ImageView mFabAnimatedIcon;

    private FrameLayout mFabMiniCloudFiles;
    private boolean mFabOpened = false;
    private boolean mFabAnimatedPressed = false;
    private boolean mAnimationInProcess = false;

    private TextView mTakeFromCameraTextView;
    private TextView mTakeFromGalleryTextView;

    private LinearLayout mTapConversionsLayout;
    private LinearLayout mTapPlusLayout;
    private ImageView mTapAddFileInfo1;

    private ArrayList<FileItem> mFileItemsForUpload = null;

    private AlertDialog mAlertRateDialog;

    /**
     * Registers the files found in the documents storage directory in persistent storage
     */
    public void checkFilesInDirectory() {
        Crashlytics.log("MainActivity checkFilesInDirectory()");
        File f = SoapHelper.getDocumentsStorageDir(MainActivity.this);
        if (f != null) {
            File[] file = f.listFiles();
            if (file != null) {
                for (int i = 0; i < file.length; i++) {
                    String conversion = null;
                    if (file[i].getName().contains(".pdf") ||
                            file[i].getName().contains("." + "pdf".toUpperCase())) {
                        conversion = "2PDF";
                    }
                    if (file[i].getName().contains(".zip") ||
                            file[i].getName().contains(".zip".toUpperCase())) {
                        conversion = "ZIP";
                    }
                    if (file[i].getName().contains(".pdf") ||
                            file[i].getName().contains(".pdf".toUpperCase())) {
                        conversion = "2PDF";
                    }
                    if (file[i].getName().contains(".jpg") ||
                            file[i].getName().contains(".jpg".toUpperCase())) {
                        conversion = "PDF2JPEG";
                    }
                    if (file[i].getName().contains(".docx") ||
                            file[i].getName().contains(".docx".toUpperCase())) {
                        conversion = "PDF2DOC";
                    }
                    if (file[i].getName().contains(".doc") ||
                            file[i].getName().contains(".doc".toUpperCase())) {
                        conversion = "PDF2DOC";
                    }
                    if (file[i].getName().contains(".xlsx") ||
                            file[i].getName().contains(".xlsx".toUpperCase())) {
                        conversion = "PDF2XLS";
                    }
                    if (file[i].getName().contains(".xls") ||
                            file[i].getName().contains(".xls".toUpperCase())) {
                        conversion = "PDF2XLS";
                    }
                    if (file[i].getName().contains(".pptx") ||
                            file[i].getName().contains(".pptx".toUpperCase())) {
                        conversion = "PDF2PPTX";
                    }
                    if (file[i].getName().contains(".ppt") ||
                            file[i].getName().contains(".ppt".toUpperCase())) {
                        conversion = "PDF2PPTX";
                    }
                    if (file[i].getName().contains(".dwg") ||
                            file[i].getName().contains(".dwg".toUpperCase())) {
                        conversion = "PDF2DWG";
                    }

                    mPersistantStorage.insertFile(file[i], conversion);
                }
            }
            ConversionDataCenter.get(MainActivity.this).setFileItems(mPersistantStorage.
                                                                                loadFileItems());
        }
    }

    public void itemPurchased(final String SKUItem) {
        if (SKUItem.equals("com.cyvetix.publishertopdf.lifetime")) {
            mPersistantStorage.storeFastConversionsPurchase(true);
        }
    }

    public void startFileUpload() {
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
            if (mFileItemsForUpload != null) {
                //---------------------------------------------------------------------------
                // Uploading
                //---------------------------------------------------------------------------
                mPersistantStorage.storeFileCanceled(false);
                mPersistantStorage.storeFileInProcess(true);
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    ConversionDataCenter.get(MainActivity.this).getFileItems().
                                                                  add(mFileItemsForUpload.get(i));
                    ConversionDataCenter.get(MainActivity.this).getFileItemsUploading().
                                                                  add(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItem(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItemUploading(mFileItemsForUpload.get(i));
                }
                mTapPlusLayout.setVisibility(View.GONE);
                updateUI();
                startService(UploadFileService.newIntent(MainActivity.this));
            } else {
                Toast.makeText(MainActivity.this,
                        getString(R.string.try_again), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(MainActivity.this,
                    getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show Rate app dialog
     */
    public void showRateDialog() {
        if (mPersistantStorage.loadShowRateAppDialog()) {
            View view = LayoutInflater.from(this).inflate(R.layout.rate_us_layout2, null);
            LinearLayout rate_app = (LinearLayout) view.findViewById(R.id.rate_able2doc);
            LinearLayout contact_support = (LinearLayout) view.findViewById(R.id.contact_support_rate_dialog);
            LinearLayout no_thanks = (LinearLayout) view.findViewById(R.id.no_thanks);
            LinearLayout reminde_me_later = (LinearLayout) view.findViewById(R.id.rate_remind_me_later);

            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(view)
                    .show();
            mAlertRateDialog = dialog;
            rate_app.setOnClickListener(new View.OnClickListener() {
                private boolean isIntentSafe;

                @Override
                public void onClick(View v) {
                    String myUrl = "https://play.google.com/store/apps/details?id=com.cyvetix.publishertopdf";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
                    intent = Intent.createChooser(intent,
                            getString(R.string.complete_action_using));

                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                    isIntentSafe = activities.size() > 0;

                    if (isIntentSafe) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity),
                                       Toast.LENGTH_LONG).show();
                    }

                    mPersistantStorage.storeShowRateAppDialog(false);
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Rate (UI)", "Successful download"));
                    dialog.dismiss();
                }
            });
            contact_support.setOnClickListener(new View.OnClickListener() {
                private boolean isIntentSafe;

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("mailto:" + Uri.encode("help@contact-desk.example")));
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{"help@contact-desk.example"});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "I need support for " + getString(R.string.app_name) +
                                    " on Android");
                    intent = Intent.createChooser(intent, getString(R.string.contact_us_via));

                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                    isIntentSafe = activities.size() > 0;

                    if (isIntentSafe) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity),
                                       Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });
            no_thanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPersistantStorage.storeShowRateAppDialog(false);
                    dialog.dismiss();
                }
            });
            reminde_me_later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Floating action button click listener
     */
    public void fabEvents() {
        if (!mAnimationInProcess) {
            if (!mFabAnimatedPressed) {
                mAnimationInProcess = true;

                mFabOpened = true;

                ObjectAnimator rotate = ObjectAnimator.ofFloat(mFabAnimatedIcon, "rotation", 0, 135);
                rotate.setDuration(150);
                rotate.start();
                mTapPlusLayout.setAlpha(0.25f);
                mFabMiniCloudFiles.setVisibility(View.VISIBLE);
                mFabMiniDeviceFiles.setVisibility(View.VISIBLE);

                mTakeFromCameraTextView.setVisibility(View.VISIBLE);
                mTakeFromGalleryTextView.setVisibility(View.VISIBLE);

                mFabMiniCloudFiles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        if (mPersistantStorage.loadSubscribed() ||
                                mPersistantStorage.areAllConversionsPurchased()) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        intent.setType("*/*");
                        startActivityForResult(intent, 101);
                    }
                });
                mFabMiniDeviceFiles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, FileChooserListActivity.class);
                        startActivityForResult(intent, 104);
                    }
                });

                // Collapse the mini buttons instantly, then grow them back in
                PropertyValuesHolder vX1s = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f);
                PropertyValuesHolder vY1s = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f);
                ObjectAnimator scaleAnimation1s = ObjectAnimator.ofPropertyValuesHolder(mFabMiniDeviceFiles,
                        vX1s,
                        vY1s);
                scaleAnimation1s.setDuration(0);
                scaleAnimation1s.setStartDelay(0);
                scaleAnimation1s.start();

                ObjectAnimator scaleAnimation2s = ObjectAnimator.ofPropertyValuesHolder(mTakeFromCameraTextView,
                        vX1s,
                        vY1s);
                scaleAnimation2s.setDuration(0);
                scaleAnimation2s.setStartDelay(0);
                scaleAnimation2s.start();

                ObjectAnimator scaleAnimation3s = ObjectAnimator.ofPropertyValuesHolder(mFabMiniCloudFiles,
                        vX1s,
                        vY1s);
                scaleAnimation3s.setDuration(0);
                scaleAnimation3s.setStartDelay(0);
                scaleAnimation3s.start();

                ObjectAnimator scaleAnimation4s = ObjectAnimator.ofPropertyValuesHolder(mTakeFromGalleryTextView,
                        vX1s,
                        vY1s);
                scaleAnimation4s.setDuration(0);
                scaleAnimation4s.setStartDelay(0);
                scaleAnimation4s.start();

                PropertyValuesHolder vX1 = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f);
                PropertyValuesHolder vY1 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f);
                ObjectAnimator scaleAnimation1 = ObjectAnimator.ofPropertyValuesHolder(mFabMiniDeviceFiles,
                        vX1,
                        vY1);
                scaleAnimation1.setDuration(200);
                scaleAnimation1.setStartDelay(70);
                scaleAnimation1.start();

                ObjectAnimator scaleAnimation2 = ObjectAnimator.ofPropertyValuesHolder(mTakeFromCameraTextView,
                        vX1,
                        vY1);
                scaleAnimation2.setDuration(200);
                scaleAnimation2.setStartDelay(70);
                scaleAnimation2.start();

                ObjectAnimator scaleAnimation3 = ObjectAnimator.ofPropertyValuesHolder(mFabMiniCloudFiles,
                        vX1,
                        vY1);
                scaleAnimation3.setDuration(200);
                scaleAnimation3.setStartDelay(120);
                scaleAnimation3.start();

                ObjectAnimator scaleAnimation4 = ObjectAnimator.ofPropertyValuesHolder(mTakeFromGalleryTextView,
                        vX1,
                        vY1);
                scaleAnimation4.setDuration(200);
                scaleAnimation4.setStartDelay(120);
                scaleAnimation4.start();

                Handler mainHandler2 = new Handler(this.getMainLooper());
                Runnable myRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        mAnimationInProcess = false;
                    }
                };
                mainHandler2.postDelayed(myRunnable2, 320);

            } else {
                ObjectAnimator rotate = ObjectAnimator.ofFloat(mFabAnimatedIcon, "rotation", 135, 0);
                rotate.setDuration(150);
                rotate.start();

                mAnimationInProcess = true;

                PropertyValuesHolder vX1 = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f);
                PropertyValuesHolder vY1 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f);
                ObjectAnimator scaleAnimation1 = ObjectAnimator.ofPropertyValuesHolder(mFabMiniDeviceFiles,
                        vX1,
                        vY1);
                scaleAnimation1.setDuration(200);
                scaleAnimation1.setStartDelay(120);
                scaleAnimation1.start();

                ObjectAnimator scaleAnimation2 = ObjectAnimator.ofPropertyValuesHolder(mTakeFromCameraTextView,
                        vX1,
                        vY1);
                scaleAnimation2.setDuration(200);
                scaleAnimation2.setStartDelay(120);
                scaleAnimation2.start();

                ObjectAnimator scaleAnimation3 = ObjectAnimator.ofPropertyValuesHolder(mFabMiniCloudFiles,
                        vX1,
                        vY1);
                scaleAnimation3.setDuration(200);
                scaleAnimation3.setStartDelay(70);
                scaleAnimation3.start();

                ObjectAnimator scaleAnimation4 = ObjectAnimator.ofPropertyValuesHolder(mTakeFromGalleryTextView,
                        vX1,
                        vY1);
                scaleAnimation4.setDuration(200);
                scaleAnimation4.setStartDelay(70);
                scaleAnimation4.start();

                Handler mainHandler2 = new Handler(this.getMainLooper());
                Runnable myRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        mFabMiniDeviceFiles.setOnClickListener(null);
                        mFabMiniCloudFiles.setOnClickListener(null);
                        mFabMiniDeviceFiles.setVisibility(View.GONE);
                        mFabMiniCloudFiles.setVisibility(View.GONE);
                        mAnimationInProcess = false;
                        mFabOpened = false;
                        if (ConversionDataCenter.get(MainActivity.this).getFileItems() == null ||
                                ConversionDataCenter.get(MainActivity.this).getFileItems().size() == 0) {
                            mTapPlusLayout.setVisibility(View.VISIBLE);
                            mTapPlusLayout.setAlpha(1f);
                            mTapPlusLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeFabAnimation();
                                }
                            });
                            mTapAddFileInfo1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fabEvents();
                                }
                            });

                            if (mPersistantStorage.areAllConversionsPurchased()) {
                                mTapConversionsLayout.setVisibility(View.VISIBLE);
                                mTapConversionsLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                                    }
                                });
                            } else {
                                mTapConversionsLayout.setVisibility(View.GONE);
                            }
                        } else {
                            mTapPlusLayout.setVisibility(View.GONE);
                            mTapAddFileInfo1.setOnClickListener(null);
                            mTapConversionsLayout.setOnClickListener(null);
                        }
                    }
                };
                mainHandler2.postDelayed(myRunnable2, 320);
            }
            mFabAnimatedPressed = !mFabAnimatedPressed;
        }
    }

}
