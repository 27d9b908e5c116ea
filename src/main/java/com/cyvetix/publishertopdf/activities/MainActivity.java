package com.cyvetix.publishertopdf.activities;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IabHelper;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.jobs.DownloadProcessor;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.a_2;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.fabric.sdk.android.Fabric;
import java.io.File;
import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;

public class MainActivity extends AppCompatActivity {

    /**
     * Set only by the static initializer, once per process, before any instance exists.
     */
    private static boolean openCvLoaded = true;

    // load the OpenCV native libraries once per process
    static {
        if (!OpenCVLoader.initDebug()) {
            openCvLoaded = false;
        } else {
            openCvLoaded = true;
        }
    }

    private boolean busy = false;
    private boolean flagQLower = false;
    private boolean flagH, flagF, flagQ;
    private int retryCount = 0;
    private String mimeType;

    private DownloadProcessor conversionJob;
    private AppPreferences settings;
    private Uri fileUri;
    private ImageView iconView;
    private FrameLayout bannerContainer2, contentContainer, bannerContainer3, bannerContainer;
    private FrameLayout circularFrame;
    private RecyclerView recyclerView;

    private LinearLayout containerLayout, emptyView, scanDocFabLayout;
    private ImageView addFileButton;

    private boolean animating;
    private String fileName, lastFileName;
    private TextView statusText, cloudLabel, scanDocText;

    private BroadcastReceiver conversionReceiver = null;
    private BroadcastReceiver conversionDoneReceiver = null;
    private BroadcastReceiver progressStartReceiver = null;
    private BroadcastReceiver uploadProgressReceiver = null;
    private AlertDialog infoDialog;
    private AlertDialog progressDialog;
    private AlertDialog dialog;
    private BroadcastReceiver downloadReceiver;

    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver discountReceiver;
    private boolean discountPending;
    private boolean fcDiscountPending;

    private String extension;

    private AlertDialog conversionDialog;
    private IabHelper.OnPurchaseFinishedListener allConversionsPurchaseListener;

    private IapManager iapManager, allConversionsPackProduct;
    private boolean billingReady;
    private boolean convertAfterUpgrade;
    private boolean isPaidUser;
    private boolean canUpgrade;
    private boolean analyticsEnabled;

    private ArrayList<String> fileNames;
    private ArrayList<ConversionJob> selectedFiles;

    private CoordinatorLayout coordinatorLayout;

    private FirebaseAnalytics firebaseAnalytics;

    private String sourceName;
    private a_2 remoteConfig;

    private IabHelper billingHelper;
    private IabHelper.OnSetupFinishedListener purchaseListener;
    public IabHelper.OnPurchaseFinishedListener lifetimeConsumeListener;
    public IabHelper.InventoryListener inventoryListener;

    private int qualitySetting = 1;
    private int pageCount = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // files picker result
        if (requestCode == 101) {
            hideMenu();
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    handlePickedFiles(data);
                }
            }
        }

        // file type result
        if (requestCode == 104) {
            hideMenu();

            if (resultCode == RESULT_OK) {
                if (selectedFiles != null) {
                    if (selectedFiles.size() > 0) {

                        // A single selected file also sets fileUri and lastFileName, which the
                        // crop branch later reads; with several files these keep whatever values
                        // they held before.
                        if (selectedFiles.size() == 1) {
                            fileUri = Uri.fromFile(new File(selectedFiles.get(0).getFilePath()));
                            lastFileName = selectedFiles.get(0).getFileName();
                        }

                        // Routing always goes by the first queued file's extension, even when
                        // several files are queued.
                        openByExtension(selectedFiles.get(0).getExtension());

                    }
                }
            }
        }

        // The gallery and camera branches run only on RESULT_OK, and both resolve the URI details
        // before handling the image so the name and type are known first.
        if (resultCode == RESULT_OK) {
            // image picked from the system gallery
            if (requestCode == 106) {
                if (data != null) {
                    resolveUriInfo(data.getData());
                    handleImageUri(data.getData());
                }
            }

            // image taken with the camera
            if (requestCode == 105) {
                if (data != null) {
                    resolveUriInfo(data.getData());
                    handleCapturedImage(data);
                }
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult activityResult = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (activityResult != null) {
                        Uri resultUri = activityResult.getUri();
                        // Only a cropped image becomes the pending job: the shared queue is
                        // emptied first, so anything selected earlier is dropped.
                        selectedFiles.clear();
                        ConversionJob job = createConversionTask(resultUri, false);
                        if (job != null) {

                            if (lastFileName != null) {
                                job.setFileName(lastFileName);
                            }

                            // With no fileUri the crop came from a direct image pick and goes
                            // through extension routing; otherwise it always becomes an
                            // IMAGE_TO_PDF job, and flagQ only decides whether the PDF settings
                            // dialog is shown before converting.
                            if (fileUri == null) {
                                selectedFiles.add(job);
                                openByExtension(selectedFiles.get(0).getExtension());
                            } else {
                                if (lastFileName != null) {
                                    job.setFileName(lastFileName);
                                }
                                if (flagQ) {
                                    job.setTargetFormat("2PDF");
                                    job.setOperation("IMAGE_TO_PDF");
                                    selectedFiles.add(job);
                                    showPdfSettingsDialog();
                                } else {
                                    job.setTargetFormat("2PDF");
                                    job.setOperation("IMAGE_TO_PDF");
                                    selectedFiles.add(job);
                                    startConversion();
                                }
                            }
                        }
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Reached whenever the crop screen reports an error, whether or not data was
                // returned; activityResult is dereferenced here without the null check used on the
                // success path.
                activityResult.getError();
            }
        }

        // Runs after the request-code branches above, so picker, camera and crop results are
        // handled here before the billing helper sees them; a result the helper claims returns
        // without calling the superclass.
        if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_activity_root);

        containerLayout = (LinearLayout) findViewById(R.id.tap_plus_info);
        addFileButton = (ImageView) findViewById(R.id.tap_info_button);

        bannerContainer2 = (FrameLayout) findViewById(R.id.fab_animated);
        iconView = (ImageView) findViewById(R.id.fab_animated_icon);
        contentContainer = (FrameLayout) findViewById(R.id.fab_mini_device_files);
        bannerContainer3 = (FrameLayout) findViewById(R.id.fab_mini_cloud_files);
        circularFrame = (FrameLayout) findViewById(R.id.fab_scan_doc);
        statusText = (TextView) findViewById(R.id.take_from_camera);
        cloudLabel = (TextView) findViewById(R.id.take_from_gallery);

        scanDocText = (TextView) findViewById(R.id.scan_doc_text);

        bannerContainer = (FrameLayout) findViewById(R.id.main_activity_recycler_view_parent);
        recyclerView = (RecyclerView) findViewById(R.id.main_activity_recycler_view);
        emptyView = (LinearLayout) findViewById(R.id.tap_info_conversions);

        scanDocFabLayout = (LinearLayout) findViewById(R.id.scan_doc_fab_layout);

        bannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (containerLayout.getVisibility() == View.VISIBLE) {
                    hideMenu();
                }
            }
        });

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout together with stack-from-end puts the last adapter item at the top of the
        // list, so the newest entry shows first.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        bannerContainer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Paid users skip the stored flags and keep the values they already have, so they
                // are never shown the one-at-a-time snackbar.
                if (!isPaidUser) {
                    canUpgrade = settings.isFileCanceled();
                    analyticsEnabled = settings.isFileInProcess();
                }

                // A free user with a file still in process, whose file was not canceled, is
                // stopped here with an upgrade prompt instead of the add menu.
                if (!isPaidUser && analyticsEnabled && !canUpgrade) {

                    Snackbar mySnackbar = Snackbar.make(coordinatorLayout,
                            getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);


                    mySnackbar.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));

                        }
                    });
                    mySnackbar.show();

                } else {

                    // Runtime storage permission applies from Android M onward; older versions
                    // open the menu directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        // -1 is the denied result of checkSelfPermission. The dialog cannot be
                        // dismissed by back or outside taps, so the permission request is only
                        // made through its button.
                        if (hasWriteContactsPermission == -1) {

                            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                            View dialogLayout = inflater.inflate(R.layout.storage_dialog_info, null);

                            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this,
                                    R.style.AppCompatAlertDialogStyle).setView(dialogLayout)
                                    .setPositiveButton(getString(R.string.ok_i_understand), null).create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();

                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // request storage permission
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, 200);

                                    dialog.dismiss();
                                }
                            });
                        } else {
                            showMenu();
                        }
                    } else {
                        showMenu();
                    }
                }
            }
        });
    }

    /**
     * Every receiver is unregistered unconditionally; each must have been registered earlier, or
     * unregisterReceiver throws.
     */
    private void unregisterReceivers() {
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(conversionDoneReceiver);
        unregisterReceiver(conversionReceiver);
        unregisterReceiver(uploadProgressReceiver);
        unregisterReceiver(progressStartReceiver);
        unregisterReceiver(downloadProgressReceiver);
        unregisterReceiver(discountReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting and Firebase are started before setContentView, so problems during
        // layout and setup are logged.
        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);

        Crashlytics.log("MainActivity onCreate()");

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        settings = new AppPreferences(this);

        // selectedFiles is the shared queue held by TransferState, not a copy; clearing or adding
        // here changes that queue. onDestroy resets the instance.
        selectedFiles = TransferState.getInstance(this).getQueue();
        isPaidUser = settings.isUserSubscribed();

        initRemoteConfig();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // This intent is built but never started here.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");

        checkPlayServices();

        buildProductIds();

        fetchFirebaseToken();

        // Views must exist before the intent handling below, which can start a conversion or open
        // dialogs straight away.
        initViews();

        // opened from a successful conversion notification: ask for a rating every fifth time
        if (getIntent().getBooleanExtra("SUCCESSFUL_NOTIFICATION", false)) {
            if (settings.isShowRateAppDialog()) {
                // With a counter of 0, 5, 10 and so on the rating dialog appears; a counter of 7
                // gives no dialog.
                if (settings.getCounterRateUsDialog() % 5 == 0) {
                    showRateDialog();
                }
            }
        }

        // check if the Activity was started from the Upload Activity
        String fileIntent = getIntent().getStringExtra("upload_file_intent");
        String fileName = getIntent().getStringExtra("upload_file_name");

        // A file handed over from another screen replaces the whole queue. Without an
        // all-conversions purchase it is always sent as an image-to-PDF job, whatever its type.
        if (fileIntent != null) {
            Uri file = Uri.parse(fileIntent);

            ConversionJob job;
            selectedFiles.clear();
            if (fileName != null) {
                job = buildConversion(file, fileName, true);
            } else {
                job = createConversionTask(file, true);
            }

            if (job != null) {
                selectedFiles.add(job);
                if (settings.isAllConversionsPurchase()) {
                    openByExtension(selectedFiles.get(0).getExtension());
                } else {
                    job.setTargetFormat("2PDF");
                    job.setOperation("IMAGE_TO_PDF");
                    startConversion();
                }
            }
        }

        if (getIntent().getBooleanExtra("discount_notification", false)) {
            // The discount window is measured from the moment this notification is opened.
            settings.setDiscountStartedTime(System.currentTimeMillis());
            // An "FC" discount type is logged under its own attribute; every other type counts as
            // a BE notification.
            if (settings.getAppDiscountType().equals("FC")) {
                Answers.getInstance().logCustom(new CustomEvent("Promo notifications")
                        .putCustomAttribute("FC notifications", "Opened"));
            } else {
                //BE notification
                Answers.getInstance().logCustom(new CustomEvent("Promo notifications")
                        .putCustomAttribute("BE notifications", "Opened"));
            }
            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
        }

        checkStoragePermission();

        logOpenCvSupport();

        initReceivers();

        setupBilling();

        handleIncomingIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        Crashlytics.log("MainActivity onDestroy()");

        super.onDestroy();

        // dispose of the billing services, if necessary
        try {
            // The helper may already be null here, and dispose errors are logged instead of thrown
            // so that teardown can finish.
            if (billingHelper != null) {
                billingHelper.dispose();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        billingHelper = null;

        // Clearing the shared transfer state means the next activity instance loads a fresh queue.
        TransferState.setInstance(null);
    }
}
