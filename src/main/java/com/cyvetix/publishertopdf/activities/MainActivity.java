/*
 * Runs the app's main screen, which gathers documents, turns them into conversion jobs, shows the
 * job list and handles purchases. Files come in from system pickers, the in-app file chooser,
 * share or launch intents, the camera and gallery (through a crop editor), and each becomes a
 * ConversionJob in selectedFiles. openByExtension then sends the jobs to a dialog that stamps a
 * conversion type on every entry, and startConversion either queues them for upload or schedules a
 * local PDF job. The list on screen lives in the TransferState singleton and is rebuilt from
 * AppPreferences by updateUI, while broadcast receivers registered in onStart and removed in
 * onStop feed in progress and completion events. In-app billing runs through IabHelper:
 * setupBilling starts setup, the inventory callback rewrites the purchase flags in settings, and
 * RestorePurchasesTask picks the product entries and prices that the purchase dialogs use.
 */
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
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import io.fabric.sdk.android.Fabric;
import java.io.File;
import java.util.ArrayList;
import org.opencv.android.OpenCVLoader;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.Toast;
import androidx.annotation.NonNull;
import com.cyvetix.publishertopdf.jobs.ConversionResultHandler;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.lang.reflect.Method;
import android.os.Handler;
import android.widget.Button;
import com.cyvetix.publishertopdf.iap.IabResult;
import com.cyvetix.publishertopdf.iap.Inventory;
import com.cyvetix.publishertopdf.iap.Purchase;
import app.conversion.ConversionManager;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.IntentFilter;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import com.cyvetix.publishertopdf.model.FileViewHolder;
import com.cyvetix.publishertopdf.model.ImageStorage;
import com.cyvetix.publishertopdf.pdfcreation.PDFCreationJob;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import android.graphics.BitmapFactory;
import com.cyvetix.publishertopdf.jobs.ConversionPollJob;
import com.cyvetix.publishertopdf.jobs.DiscountJob;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import com.cyvetix.publishertopdf.model.ConversionOptions;
import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.cardview.widget.CardView;
import java.util.Objects;
import android.media.MediaScannerConnection;
import android.view.animation.RotateAnimation;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.work.WorkManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.util.UUID;
import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;

/**
 * One activity holds the job list, the add-file menu, every conversion and purchase dialog and the
 * billing listeners. Most state sits in instance fields that anonymous callbacks read later, so
 * those callbacks depend on onCreate having set settings, selectedFiles, firebaseAnalytics and
 * billingHelper before any user action or broadcast arrives.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set once per process by the static block below when the class loads. showMenu reads it to
     * decide whether the scan button appears and which animation delays apply, and
     * logOpenCvSupport reports it. Its starting value of true is always overwritten by the block
     * before any instance exists.
     */
    private static boolean openCvLoaded = true;

    // load the OpenCV native libraries once per process
    static {
        // initDebug tries to load the OpenCV native libraries bundled with the app and returns
        // false when they cannot be loaded; in that case the document scanner entry stays hidden
        // for the whole process.
        if (!OpenCVLoader.initDebug()) {
            openCvLoaded = false;
        } else {
            openCvLoaded = true;
        }
    }

    /**
     * Toggled at the end of every accepted showMenu call, so consecutive calls alternately open
     * and close the menu. hideMenu and the image handlers force it back to false so that the next
     * showMenu call opens the menu instead of closing it.
     */
    private boolean busy = false;
    private boolean flagQLower = false;
    private boolean flagH, flagF, askPdfSettings;
    /**
     * Number of stars chosen in the review dialog, from 0 to 5, with 0 meaning none. The
     * one-to-three-star taps set it and Submit saves it, while the four- and five-star taps save a
     * literal value instead.
     */
    private int starCount = 0;
    /**
     * Scratch output of resolveUriInfo, createConversionTask and buildConversion. Each call
     * overwrites it, so after a multi-file pick it holds the values of the last URI handled, not
     * the first.
     */
    private String mimeType;

    /**
     * Built anew each time a failed download is retried from the context menu and then used to
     * enqueue the download worker.
     */
    private DownloadProcessor downloadProcessor;
    /**
     * Persistent preference store. The job lists it keeps are what updateUI reloads into
     * TransferState on every refresh, so anything changed only in memory is lost at the next
     * refresh unless it is also written here.
     */
    private AppPreferences settings;
    /**
     * URI of the single file most recently picked or shared. The image conversion dialog crops
     * only when this is non-null, and the crop result uses its nullness to choose between
     * extension routing and a direct image conversion.
     */
    private Uri fileUri;
    private ImageView iconView;
    /**
     * Add-file button and its pop-up items; their visibility and scale are driven by showMenu and
     * hideMenu.
     */
    private FrameLayout addFab, deviceFilesFab, cloudFilesFab, listContainer;
    private FrameLayout scanDocFab;
    private RecyclerView recyclerView;

    private LinearLayout containerLayout, emptyView, scanDocFabLayout;
    private ImageView addFileButton;

    /**
     * True while a showMenu open or close animation runs. Further showMenu calls are ignored until
     * a delayed runnable clears it, which keeps taps from starting overlapping animations.
     */
    private boolean animating;
    /**
     * fileName is scratch data from the last URI resolved; lastFileName survives into the crop
     * result so the cropped job can carry the picked file's display name rather than the crop
     * editor's output name.
     */
    private String fileName, lastFileName;
    private TextView deviceFilesLabel, cloudLabel, scanDocText;

    /**
     * The receivers start as null and are built by initReceivers in onCreate. registerReceivers in
     * onStart passes these fields to registerReceiver, so initReceivers has to run before the
     * first onStart.
     */
    private BroadcastReceiver networkErrorReceiver = null;
    private BroadcastReceiver conversionDoneReceiver = null;
    private BroadcastReceiver progressStartReceiver = null;
    private BroadcastReceiver uploadProgressReceiver = null;
    /**
     * Dialog opened by showPubBeOfferDialog. showNewPurchaseDialog dismisses it when the banner is
     * tapped, so both dialogs close together when the purchase dialog was opened from it.
     */
    private AlertDialog infoDialog;
    /**
     * Animated dialog shown when a slow conversion starts; dismissed and replaced each time
     * another slow-start refresh arrives.
     */
    private AlertDialog progressDialog;
    /**
     * Shared by the update, PDF-settings, new-purchase and free-conversion dialogs. Each new
     * dialog replaces the reference, so buttons that dismiss through the field close whichever of
     * these dialogs was created last.
     */
    private AlertDialog dialog;
    private BroadcastReceiver refreshReceiver;

    /**
     * Receives download progress percentages for the matching list row; built in initReceivers
     * alongside the other receivers.
     */
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver discountReceiver;
    /**
     * Set by discountReceiver when a non-FC discount broadcast arrives and the all-conversions
     * pack is not owned.
     */
    private boolean discountPending;
    /**
     * Set by discountReceiver when an FC discount broadcast arrives and the user has no
     * subscription.
     */
    private boolean fcDiscountPending;

    /**
     * Extension scratch field shared by the URI inspection methods; it may hold "mismatch" when
     * neither the MIME type nor the name gave a known extension.
     */
    private String extension;

    /**
     * Holds the rate prompt built by showRateDialog. conversionDoneReceiver skips another rate
     * prompt while this one is showing, and refreshReceiver dismisses it before showing the
     * slow-conversion dialog.
     */
    private AlertDialog conversionDialog;
    /**
     * Listener for the all-conversions pack purchase flow started from showNewPurchaseDialog with
     * request code 203; built in setupBilling.
     */
    private IabHelper.OnPurchaseFinishedListener allConversionsPurchaseListener;

    /**
     * Product entries for the lifetime purchase and the all-conversions pack, taken from the
     * billing inventory by RestorePurchasesTask. They stay null until that task runs; purchase
     * clicks read them inside try blocks that show a service-unavailable toast on failure.
     */
    private IapManager iapManager, allConversionsPackProduct;
    /**
     * Set to true only by the restore menu item. The inventory callback then opens
     * PurchasesActivity once and clears the flag, so the automatic inventory query after setup
     * does not open that screen.
     */
    private boolean billingReady;
    /**
     * When true, a successful or already-owned all-conversions purchase starts converting the
     * files already in selectedFiles. showPubBeOfferDialog sets it; RestorePurchasesTask clears it
     * before offering the pack on its own.
     */
    private boolean convertAfterUpgrade;
    /**
     * Cached from settings in onCreate and onStart. A free user may run only one conversion at a
     * time and only the first of several shared files is taken.
     */
    private boolean isPaidUser;
    /**
     * Hold the stored file-canceled and file-in-process flags, refreshed from settings just before
     * each entry point checks the one-conversion-at-a-time rule for free users.
     */
    private boolean canUpgrade;
    private boolean analyticsEnabled;

    /**
     * Product ids passed to each inventory query, filled by buildProductIds before setupBilling
     * runs. Its size is also sent as the count value in the purchase dialog analytics events.
     */
    private ArrayList<String> fileNames;
    /**
     * Taken from TransferState.getQueue in onCreate. Each entry point clears and refills it, the
     * type dialogs stamp conversion types on every entry, and startConversion reads it.
     */
    private ArrayList<ConversionJob> selectedFiles;

    private CoordinatorLayout coordinatorLayout;

    private FirebaseAnalytics firebaseAnalytics;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * In-app billing helper created in setupBilling, disposed and set to null in onDestroy;
     * purchase clicks check setupDone before launching a flow.
     */
    private IabHelper billingHelper;
    private IabHelper.OnSetupFinishedListener purchaseListener;
    /**
     * Listener for the lifetime purchase flow launched from the free-conversion dialog with
     * request code 202.
     */
    public IabHelper.OnPurchaseFinishedListener lifetimeConsumeListener;
    /**
     * Receives inventory results; built in setupBilling after startSetup is called, and read from
     * the field when the setup callback runs.
     */
    public IabHelper.InventoryListener inventoryListener;

    /**
     * PDF quality code chosen in showPdfSettingsDialog: 2 for low, 1 for medium, 0 for any other
     * choice. Passed to PDFCreationJob.scheduleJob.
     */
    private int qualitySetting = 1;
    /**
     * Page size code from showPdfSettingsDialog: 0 for the cropped part, 1 for letter, 2 for any
     * other choice.
     */
    private int pageSizeSetting = 1;

    /**
     * Dispatches results by request code: 101 system picker, 104 in-app file chooser, 106 gallery,
     * 105 camera, the crop editor code, and finally billing. The checks are separate ifs rather
     * than else-ifs, so every result also reaches the billing helper unless it has already been
     * handled there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // files picker result
        if (requestCode == 101) {
            // The menu is closed whether or not the picker returned a file, so a cancelled pick
            // leaves no menu open.
            hideMenu();
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // handleIncomingIntent clears selectedFiles and refills it from the picker's
                    // clip data or data URI, then routes by extension.
                    handleIncomingIntent(data);
                }
            }
        }

        // file type result
        if (requestCode == 104) {
            // Result 104 carries no data here; the code reads selectedFiles as it stands when the
            // chooser returns.
            hideMenu();

            if (resultCode == RESULT_OK) {
                if (selectedFiles != null) {
                    if (selectedFiles.size() > 0) {

                        // With exactly one entry its path becomes fileUri, as a file URI built
                        // from the path, so the image conversion dialog can open that file in the
                        // crop editor; with several entries fileUri keeps its earlier value.
                        if (selectedFiles.size() == 1) {
                            fileUri = Uri.fromFile(new File(selectedFiles.get(0).getFilePath()));
                            lastFileName = selectedFiles.get(0).getFileName();
                        }

                        // The first entry's extension decides the dialog for the whole list.
                        openByExtension(selectedFiles.get(0).getExtension());

                    }
                }
            }
        }

        // Gallery and camera results are processed only on success; a cancelled pick does nothing
        // further.
        if (resultCode == RESULT_OK) {
            // image picked from the system gallery
            if (requestCode == 106) {
                if (data != null) {
                    // resolveUriInfo runs before the crop editor starts so that lastFileName
                    // already holds the picked name when the crop result comes back.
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

        // Crop results are handled here whatever the result code; getActivityResult is read first,
        // and it is only used on success.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult activityResult = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (activityResult != null) {
                        Uri resultUri = activityResult.getUri();
                        // Clearing selectedFiles means the cropped image replaces anything
                        // selected before it.
                        selectedFiles.clear();
                        // isUnlimited is false, so a cropped jpg is accepted only with the
                        // all-conversions pack, and a missing network or unreadable URI returns
                        // null with a toast already shown.
                        ConversionJob job = createConversionTask(resultUri, false);
                        if (job != null) {

                            // The crop output has its own name; the original display name is put
                            // back when one was recorded.
                            if (lastFileName != null) {
                                job.setFileName(lastFileName);
                            }

                            // With no fileUri the crop came from a direct image pick and goes
                            // through extension routing; otherwise it becomes an IMAGE_TO_PDF job
                            // (IMAGE_TO_WORD when Word was chosen before cropping), and askPdfSettings only
                            // decides whether the PDF settings dialog is shown before converting.
                            if (fileUri == null) {
                                // Added before routing because openByExtension and the dialogs it
                                // opens read selectedFiles.
                                selectedFiles.add(job);
                                openByExtension(selectedFiles.get(0).getExtension());
                            } else {
                                if (lastFileName != null) {
                                    job.setFileName(lastFileName);
                                }
                                // Example: askPdfSettings true gives a job typed 2PDF and
                                // IMAGE_TO_PDF and opens the settings dialog, whose OK schedules
                                // the PDF job with the chosen quality and size.
                                if (askPdfSettings) {
                                    job.setConversionType("2PDF");
                                    job.setLocalConversionType("IMAGE_TO_PDF");
                                    selectedFiles.add(job);
                                    showPdfSettingsDialog();
                                } else {
                                    // cropForPdf was set by the image conversion dialog before it
                                    // launched the crop, so the choice made there survives the
                                    // round trip through the crop editor.
                                    job.setConversionType(cropForPdf ? "2PDF" : "CC-IMG2DOC");
                                    job.setLocalConversionType(cropForPdf ? "IMAGE_TO_PDF" : "IMAGE_TO_WORD");
                                    selectedFiles.add(job);
                                    startConversion();
                                }
                            }
                        }
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The crop error is fetched here but nothing else happens, so a failed crop leaves
                // selectedFiles cleared only if the success path ran.
                activityResult.getError();
            }
        }

        // Purchase flows started with request codes 202 and 203 come back here; when the helper
        // reports it handled the result, the framework's handler is skipped.
        if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up views and attaches the background-tap and add-button listeners. It must run before
     * updateUI, which uses recyclerView, emptyView, addFileButton and containerLayout.
     */
    private void initViews() {

        coordinatorLayout = findViewById(R.id.main_activity_root);

        containerLayout = findViewById(R.id.tap_plus_info);
        addFileButton = findViewById(R.id.tap_info_button);

        addFab = findViewById(R.id.fab_animated);
        iconView = findViewById(R.id.fab_animated_icon);
        deviceFilesFab = findViewById(R.id.fab_mini_device_files);
        cloudFilesFab = findViewById(R.id.fab_mini_cloud_files);
        scanDocFab = findViewById(R.id.fab_scan_doc);
        deviceFilesLabel = findViewById(R.id.take_from_camera);
        cloudLabel = findViewById(R.id.take_from_gallery);

        scanDocText = findViewById(R.id.scan_doc_text);

        listContainer = findViewById(R.id.main_activity_recycler_view_parent);
        recyclerView = findViewById(R.id.main_activity_recycler_view);
        emptyView = findViewById(R.id.tap_info_conversions);

        scanDocFabLayout = findViewById(R.id.scan_doc_fab_layout);

        // Tapping the list area or the info container closes the pop-up menu.
        listContainer.setOnClickListener(new View.OnClickListener() {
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
        // Reverse layout together with stack-from-end lays item 0 out at the bottom and places the
        // list against the bottom edge, so the order set by updateUI's sort is shown bottom-up.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only free users refresh the flags; for paid users the check below fails on its
                // first term anyway.
                if (!isPaidUser) {
                    canUpgrade = settings.isFileCanceled();
                    analyticsEnabled = settings.isFileInProcess();
                }

                // Example: a free user with a file in process and not canceled sees the snackbar;
                // once a cancel has set the canceled flag, the same user gets the menu again.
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

                    // Runtime permissions exist only from Android 6.0, so older versions go
                    // straight to the menu.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // The menu's pickers and the list work with files on external storage, so
                        // the menu opens only after write access is granted.
                        int storagePermission = ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (storagePermission == PackageManager.PERMISSION_DENIED) {

                            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                            View dialogLayout = inflater.inflate(R.layout.storage_dialog_info, null);

                            // The positive button gets a null listener here and a real one after
                            // show, so a tap does not dismiss automatically; getButton returns the
                            // button only once the dialog is shown.
                            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this,
                                    R.style.AppCompatAlertDialogStyle).setView(dialogLayout)
                                    .setPositiveButton(getString(R.string.ok_i_understand), null).create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();

                            // The permission request uses code 200, whose result handler opens the
                            // menu on grant and also runs a pending storage import.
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
     * Mirrors registerReceivers and is called from onStop, so each receiver is registered once per
     * visible period and removed again when the activity stops.
     */
    private void unregisterReceivers() {
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(conversionDoneReceiver);
        unregisterReceiver(networkErrorReceiver);
        unregisterReceiver(uploadProgressReceiver);
        unregisterReceiver(progressStartReceiver);
        unregisterReceiver(downloadProgressReceiver);
        unregisterReceiver(discountReceiver);
    }

    /**
     * Startup order matters: crash reporting and Firebase first, then layout and settings, which
     * everything else reads, then remote config, analytics, product ids, views, launch-intent
     * handling, storage import, receivers, discount scheduling, and billing last, followed by
     * clip-data handling of the launch intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before anything that can log to it.
        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);

        Crashlytics.log("MainActivity onCreate()");

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Created before any method that reads preferences; almost every later step depends on it.
        settings = new AppPreferences(this);

        // The pending selection is the queue held by TransferState, not a new list.
        selectedFiles = TransferState.getInstance(this).getQueue();
        isPaidUser = settings.isUserSubscribed();

        // Starts an asynchronous fetch; checkAppVersion runs only when that fetch succeeds.
        initRemoteConfig();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");

        // Records in settings whether Google Play services is present and new enough.
        checkPlayServices();

        // Must come before setupBilling, because the setup callback queries the inventory with
        // fileNames.
        buildProductIds();

        // Stores the messaging token on every start and the instance id only the first time.
        fetchFirebaseToken();

        // Views must exist before the intent handling below, which can call startConversion and
        // updateUI.
        initViews();

        // opened from a successful conversion notification: ask for a rating every fifth time
        if (getIntent().getBooleanExtra("SUCCESSFUL_NOTIFICATION", false)) {
            // The rate prompt is offered only while the stored flag allows it and the stored
            // counter is a multiple of five; for example 10 shows it and 7 does not. The counter
            // is read here, not changed.
            if (settings.isShowRateAppDialog()) {
                if (settings.getCounterRateUsDialog() % 5 == 0) {
                    showRateDialog();
                }
            }
        }

        // check if the Activity was started from the Upload Activity
        String fileIntent = getIntent().getStringExtra("upload_file_intent");
        // The upload screen passes the file URI and optionally a name through these extras.
        String fileName = getIntent().getStringExtra("upload_file_name");

        if (fileIntent != null) {
            // The extra is a URI string; parsing accepts any string and the job builders below
            // reject what they cannot read.
            Uri file = Uri.parse(fileIntent);

            ConversionJob job;
            // Clearing first makes this job the only one in the selection.
            selectedFiles.clear();
            if (fileName != null) {
                // With a name, buildConversion names the job after it and passes true so a jpg is
                // accepted without the pack; without one, createConversionTask takes the display
                // name and requires the pack for jpg.
                job = buildConversion(file, fileName, true);
            } else {
                job = createConversionTask(file, true);
            }

            if (job != null) {
                selectedFiles.add(job);
                // Pack owners choose the target through the type dialogs; everyone else gets an
                // image-to-PDF conversion started straight away.
                if (settings.isAllConversionsPurchase()) {
                    openByExtension(selectedFiles.get(0).getExtension());
                } else {
                    job.setConversionType("2PDF");
                    job.setLocalConversionType("IMAGE_TO_PDF");
                    startConversion();
                }
            }
        }

        // The discount start time is stored before logging so the purchase screen opened below can
        // read it.
        if (getIntent().getBooleanExtra("discount_notification", false)) {
            settings.setDiscountStartedTime(System.currentTimeMillis());
            // The extra is expected to be present whenever the discount flag is set; "FC" is
            // logged as an FC notification and any other value as a BE notification.
            if (getIntent().getStringExtra("discount_type").equals("FC")) {
                Answers.getInstance().logCustom(new CustomEvent("Promo notifications")
                        .putCustomAttribute("FC notifications", "Opened"));
            } else {
                //BE notification
                Answers.getInstance().logCustom(new CustomEvent("Promo notifications")
                        .putCustomAttribute("BE notifications", "Opened"));
            }
            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
        }

        // May import existing output files from storage, or ask for permission first, and assigns
        // missing job ids when flagged.
        checkStoragePermission();

        // Reports once per start whether the OpenCV libraries loaded.
        logOpenCvSupport();

        // Builds the receivers that onStart registers.
        initReceivers();

        // The offer notification comes a day after a start, until it has fired once, and only
        // while the all-conversions pack is not owned. Job id 2 is its own, so a new start
        // replaces the pending job.
        if (!settings.isAppDiscountFired() && !settings.isAllConversionsPurchase()) {
            // The minimum latency is 24 × 60 × 60 × 1000 = 86,400,000 ms. Because the job id is
            // always 2, scheduling again replaces the pending job instead of adding another.
            JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(new JobInfo.Builder(2, new ComponentName(this, DiscountJob.class))
                    .setMinimumLatency(24 * 60 * 60 * 1000L).build());
        }

        // Billing setup is last because its listeners read fileNames and settings and call
        // startConversion.
        setupBilling();

        // Handles clip data attached to the launch intent, such as files shared with the app.
        handleIncomingIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Releases billing and the shared transfer state when the activity is destroyed.
     */
    @Override
    public void onDestroy() {

        Crashlytics.log("MainActivity onDestroy()");

        super.onDestroy();

        // dispose of the billing services, if necessary
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Setting the helper to null makes purchase clicks that arrive later take the not-ready
        // path instead of using a disposed helper.
        billingHelper = null;

        // Clears the shared TransferState instance so the next getInstance call does not return
        // this activity's state.
        TransferState.setInstance(null);
    }
    /**
     * Loaded from settings.isSortByName in onStart, and the sort dialog writes the same value to
     * both. In updateUI true selects date order and false selects name order, so the stored
     * preference holds true when date sorting is chosen.
     */
    private boolean sortByDate;

    private boolean stateFlag;


    private FirebaseRemoteConfig remoteConfigClient;


    /*****************************
     * ACTIONBAR HANDLING
     *****************************/

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each case ends by falling through to the framework handler, whose result is returned for
        // every item.
        switch (item.getItemId()) {
            case R.id.action_contact: {
                // Opens a support mail through a chooser; the subject's trailing punctuation
                // records the purchase tier.
                Intent contactUs = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("mobile.support@converterstudio.example")));
                contactUs.putExtra(Intent.EXTRA_EMAIL, new String[]{"mobile.support@converterstudio.example"});
                // "..." marks an all-conversions owner, "." a subscriber, and no punctuation a
                // free user.
                if (settings.isAllConversionsPurchase()) {
                    contactUs.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android...");
                } else if (settings.hasUserSubscription()) {
                    contactUs.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android.");
                } else {
                    contactUs.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");
                }

                Intent chooser = Intent.createChooser(contactUs, getString(R.string.contact_us_via));
                // Querying the chooser first means startActivity runs only when some app can
                // handle it, otherwise a toast is shown.
                boolean activitiesAvailable = this.getPackageManager().queryIntentActivities(chooser, 0).size() > 0;
                if (activitiesAvailable) {
                    startActivity(chooser);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.action_sort:
                // Refreshes the list so the dialog reflects current data before the user picks an
                // order.
                updateUI();
                View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.sort_dialog, null);

                final RadioButton radioButton1 = dialogView.findViewById(R.id.radio_button_sort_date);
                final RadioButton radioButton2 = dialogView.findViewById(R.id.radio_button_sort_name);
                // The date button is checked when date order is active, otherwise the name button.
                if (sortByDate)
                    radioButton1.setChecked(true);
                else radioButton2.setChecked(true);

                // Positive and negative buttons get null listeners so the positive one can be
                // rebound after show and dismiss only once settings are saved.
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                        .setView(dialogView)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.ok), null)
                        .create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first radio button is the date option; choosing it stores true in
                        // both the preference and the field.
                        if (radioButton1.isChecked()) {
                            settings.setSortByName(true);
                            sortByDate = true;
                        } else {
                            sortByDate = false;
                            settings.setSortByName(false);
                        }

                        // updateUI re-sorts the list with the new order and rebuilds the adapter.
                        updateUI();
                        dialog.dismiss();
                    }
                });

                break;
            // Opens the star rating dialog.
            case R.id.action_rate:
                showReviewDialog();
                break;
            case R.id.action_cloud_files:
                // Same one-conversion-at-a-time check as the add button: a free user with an
                // uncanceled file in process is offered an upgrade instead.
                if (!isPaidUser) {
                    canUpgrade = settings.isFileCanceled();
                    analyticsEnabled = settings.isFileInProcess();
                }
                if (!isPaidUser && analyticsEnabled && !canUpgrade) {
                    final Snackbar info = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    info.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    info.show();
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Without write access an explanation dialog asks for permission with code
                        // 205, whose result opens the cloud picker.
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

                            // show info window
                            View dialogContenView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);
                            final AlertDialog dialog1 = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                    .setView(dialogContenView)
                                    .setPositiveButton(getString(R.string.ok_i_understand), null)
                                    .create();

                            dialog1.setCancelable(false);
                            dialog1.setCanceledOnTouchOutside(false);

                            dialog1.show();
                            dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The grant handler for 205 opens a picker limited to
                                            // PDFs for users without the pack.
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 205);

                                            dialog1.dismiss();
                                        }
                                    });
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Only users with premium access may pick several files at once.
                            if (ConversionUtils.hasPremiumAccess(MainActivity.this)) {
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }
                            if (settings.isAllConversionsPurchase()) {
                                intent.setType("*/*");
                            } else {
                                intent.setType("*/*");
                            }

                            boolean activitiesAvailable = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                            if (activitiesAvailable) {
                                // Request code 101 brings the picked files back to
                                // handleIncomingIntent.
                                startActivityForResult(intent, 101);
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                            }

                            Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Cloud files"));
                            firebaseAnalytics.logEvent("A_Use_Cases", ConversionUtils.buildBundle("Document_input", "Cloud files", null, null));
                        }
                    } else {
                        // Before Android 6.0 there is no runtime permission step, so the picker
                        // opens directly.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        if (ConversionUtils.hasPremiumAccess(MainActivity.this)) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        if (settings.isAllConversionsPurchase()) {
                            intent.setType("*/*");
                        } else {
                            intent.setType("*/*");
                        }

                        boolean activitiesAvailable = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                        if (activitiesAvailable) {
                            startActivityForResult(intent, 101);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                        }

                        Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Cloud files"));
                        firebaseAnalytics.logEvent("A_Use_Cases", ConversionUtils.buildBundle("Document_input", "Cloud files", null, null));

                    }
                }
                break;
            case R.id.action_conversions:
                Intent intent = new Intent(MainActivity.this, SupportedConversions.class);
                startActivity(intent);
                break;
            // Manual restore: billingReady tells the inventory callback to open PurchasesActivity
            // once the purchases have been reapplied.
            case R.id.action_restore:
                if (billingHelper != null) {
                    billingReady = true;
                    try
                    {
                        // true asks the helper for product details as well as purchases for every
                        // id in fileNames; a failure to start the query shows a toast.
                        billingHelper.queryInventoryAsync(true, fileNames, inventoryListener);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.action_recommend_us:
                // Shares a plain-text link through a chooser and logs the share.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Converter Studio conversion apps");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.converterstudio.example/mobileApps");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.recommend_us)));

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Recommend app", "Share link"));
                firebaseAnalytics.logEvent("A_Rate_and_recommend_app", ConversionUtils.buildBundle("Recommend_App", "Share link", null, null));

                break;
            case R.id.action_device_files:

                // Same free-user gate as the other file entry points.
                if (!isPaidUser) {
                    canUpgrade = settings.isFileCanceled();
                    analyticsEnabled = settings.isFileInProcess();
                    }
                if (!isPaidUser && analyticsEnabled && !canUpgrade) {
                        final Snackbar info = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                        info.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                            }
                        });
                        info.show();
                } else {

                    if (Build.VERSION.SDK_INT >= 23) {


                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

                            // show info window
                            View dialogContenView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);
                            final AlertDialog dialog1 = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                    .setView(dialogContenView)
                                    .setPositiveButton(getString(R.string.ok_i_understand), null)
                                    .create();

                            dialog1.setCancelable(false);
                            dialog1.setCanceledOnTouchOutside(false);

                            dialog1.show();
                            dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Code 204 opens the in-app file chooser once
                                            // permission is granted.
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 204);

                                            dialog1.dismiss();
                                        }
                                    });
                        } else {
                            // Pack owners get the system picker limited to local files with
                            // multi-select; others get the in-app chooser, which returns through
                            // code 104.
                            if (settings.isAllConversionsPurchase()) {
                                // start the intent for a new file selection
                                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                i.addCategory(Intent.CATEGORY_OPENABLE);
                                i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                i.setType("*/*");

                                // startActivity for result
                                startActivityForResult(i, 101);
                            } else {
                                // The chooser returns with request code 104, handled in
                                // onActivityResult by reading selectedFiles.
                                Intent intent2 = new Intent(this, FileChooserListActivity.class);
                                startActivityForResult(intent2, 104);
                            }

                            Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Device files"));
                            firebaseAnalytics.logEvent("A_Use_Cases", ConversionUtils.buildBundle("Document_input", "Device files", null, null));

                        }
                    } else {
                        if (settings.isAllConversionsPurchase()) {
                            // start the intent for a new file selection
                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            i.setType("*/*");

                            // startActivity for result
                            startActivityForResult(i, 101);
                        } else {
                            Intent intent2 = new Intent(this, FileChooserListActivity.class);
                            startActivityForResult(intent2, 104);
                        }

                        Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Device files"));
                        firebaseAnalytics.logEvent("A_Use_Cases", ConversionUtils.buildBundle("Document_input", "Device files", null, null));
                    }
                }
                break;
            case R.id.action_purchace:
                startActivity(new Intent(this, PurchasesActivity.class));
                break;
            default:
        }

        // Handled items still reach the framework handler, and its result is what this method
        // returns.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Show Actionbar overflow menu icons
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // Overflow menus hide item icons by default; this makes them visible through reflection.
        if (menu != null) {
            // The private method is looked up only on the support library's MenuBuilder class,
            // matched by simple name, so other menu classes are left alone.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(

                            "setOptionalIconsVisible", Boolean.TYPE);

                    // setOptionalIconsVisible is not public, so access checks are turned off
                    // before invoking it.
                    m.setAccessible(true);

                    m.invoke(menu, true);

                } catch (Exception e) {

                    // Any reflection failure is only logged; the menu still opens, just without
                    // icons.
                    Log.e(MainActivity.class.getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);

                }
            }
        }

        return super.onPrepareOptionsPanel(view, menu);

    }


    /*****************************************
     * PERMISSIONS
     *****************************************/

    /**
     * Callback for runtime permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes: 200 opens the menu and runs a pending import, 204 opens the in-app
        // chooser, 205 opens the cloud picker, 201 runs the startup import, 206 opens the scanner.
        // An empty grant array counts as a denial.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMenu();
                    // The import flag is still set only if an earlier startup request was denied,
                    // so granting from the menu finishes that import.
                    if (settings.isGetFilesFromDirectory()) {
                        checkFilesInDirectory();
                        updateUI();
                        // Clearing the flag after the import keeps later starts from scanning the
                        // storage directory again.
                        settings.setGetFilesFromDirectory(false);
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            case 204:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This path always uses the in-app chooser, even for pack owners, who reach
                    // the system picker from the menu.
                    Intent intent2 = new Intent(this, FileChooserListActivity.class);
                    startActivityForResult(intent2, 104);

                    Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Device files"));
                    firebaseAnalytics.logEvent("A_Use_Cases", ConversionUtils.buildBundle("Document_input", "Device files", null, null));

                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();

                }
                break;
            case 205:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    if (ConversionUtils.hasPremiumAccess(MainActivity.this)) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    if (settings.isAllConversionsPurchase()) {
                        intent.setType("*/*");
                    } else {
                        // Unlike the other cloud-picker paths, users without the pack are limited
                        // to PDFs here.
                        intent.setType("application/pdf");
                    }
                    boolean activitiesAvailable = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                    if (activitiesAvailable) {
                        startActivityForResult(intent, 101);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Cloud files"));
                    firebaseAnalytics.logEvent("A_Use_Cases", ConversionUtils.buildBundle("Document_input", "Cloud files", null, null));

                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();

                }
                break;
            case 201:
                // Startup import granted: scan the storage directory, clear the flag, then refresh
                // the list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkFilesInDirectory();
                    settings.setGetFilesFromDirectory(false);
                    updateUI();
                } else {
                    // On denial the flag stays set so the next grant through code 200 performs the
                    // import.
                    settings.setGetFilesFromDirectory(true);
                    Toast.makeText(MainActivity.this, getString(R.string.permission_denied_on_create), Toast.LENGTH_LONG).show();
                }
                break;
            case 206:
                // Camera permission granted: open the scanner and log the scanner input.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ScannerActivity.class);
                    startActivity(intent);
                    Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Scanner"));
                    firebaseAnalytics.logEvent("A_Use_Cases", ConversionUtils.buildBundle("Document_input", "Scanner", null, null));
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.permission_camera_denied), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Lifecycle
     */
    @Override
    public void onStart() {
        // Runs each time the activity becomes visible: reload preferences, register receivers,
        // rebuild state, refresh the list and schedule a status poll.
        super.onStart();
        Crashlytics.log("MainActivity onStart()");

        // Reloaded here because the sort choice or the purchase state may have changed while the
        // activity was stopped.
        sortByDate = settings.isSortByName();
        isPaidUser = settings.isUserSubscribed();

        // Must pair with the unregisterReceivers call in onStop.
        registerReceivers();
        // Ensures the add menu starts closed after returning to the screen.
        hideMenu();

        TransferState transfers = TransferState.getInstance(this);
        // Brings the shared state back in line with what was stored while the activity was away.
        transfers.reload();

        // resetMissingStatus returns true when it changed any job; only then is the corrected list
        // written back to settings.
        boolean fixed = ConversionUtils.resetMissingStatus(TransferState.getInstance(this).getFiles());
        if (fixed) {
            settings.replaceAllFiles(TransferState.getInstance(this).getFiles());
            settings.getFilesInQueue();
        }

        // updateUI reloads the lists from settings, so it has to come after the stored list has
        // been corrected.
        updateUI();
        // Schedules one status poll on every start, so conversions that finished while the screen
        // was away are picked up.
        ConversionResultHandler.scheduleOnePoll(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log("MainActivity onStop()");
        // Receivers are removed while the activity is stopped, so progress broadcasts sent then
        // are not seen; onStart refreshes the list to catch up.
        unregisterReceivers();
    }


    /**
     * Handles clip data of the launch intent, asking for the storage permission first when needed.
     */
    private void handleIncomingIntent() {
        // Everything here is inside a try whose catch ignores all exceptions, so a malformed
        // launch intent simply does nothing.
        try {
            // A copy is kept so the intent's clip data can be passed on unchanged.
            Intent intentCopy = new Intent(getIntent());
            // Only intents carrying ClipData are handled here; a launch with just a data URI
            // returns at once.
            if (intentCopy.getClipData() == null) {
                return;
            }
            if (!isPaidUser) {
                canUpgrade = settings.isFileCanceled();
                analyticsEnabled = settings.isFileInProcess();
            }
            // A free user with an uncanceled file in process gets the upgrade snackbar and the
            // shared files are not read.
            if (!isPaidUser && analyticsEnabled && !canUpgrade) {
                    final Snackbar info = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    info.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    info.show();
                }
             else {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        // When permission has to be requested, the clip data is not processed now;
                        // the code 200 result opens the menu instead.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                    } else {
                        handleIncomingIntent(intentCopy);
                    }
                } else {
                    handleIncomingIntent(intentCopy);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }


    /**
     * Runs the one-time import of files already in the storage directory, then assigns job ids if
     * flagged. The import flag is cleared only after a successful import.
     */
    private void checkStoragePermission() {
        if (settings.isGetFilesFromDirectory()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With write access the directory is scanned at once; otherwise an explanation
                // dialog precedes the request.
                if((ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)){
                    checkFilesInDirectory();
                    settings.setGetFilesFromDirectory(false);
                }
                else {
                    // Inflate the dialog
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    View dialogView = inflater.inflate(R.layout.storage_dialog_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setView(dialogView)
                            .setPositiveButton(getString(R.string.ok_i_understand), null);

                    // Not cancelable, so the only way out is the button that asks for permission.
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();

                    Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Code 201 marks a startup import, whose result handler keeps the
                                // flag on denial.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        201);
                            alertDialog.dismiss();
                        }
                    });
                }

            } else {
                // Before Android 6.0 no runtime grant is needed, so the import runs directly.
                checkFilesInDirectory();
                settings.setGetFilesFromDirectory(false);
            }
        }
        // Jobs saved before ids existed carry a placeholder id; assignJobIds replaces them once.
        if(settings.isAddJobId()){
            assignJobIds();
        }
    }

    /**
     * Logs whether the OpenCV libraries loaded, once per onCreate, to both analytics services.
     */
    private void logOpenCvSupport() {
        if (openCvLoaded) {
            Answers.getInstance().logCustom(new CustomEvent("OpenCV")
                    .putCustomAttribute("Supported", "Yes"));

            firebaseAnalytics.logEvent("A_OpenCV", ConversionUtils.buildBundle("Supported", "Yes", null, null));
        } else {
            Answers.getInstance().logCustom(new CustomEvent("OpenCV")
                    .putCustomAttribute("Supported", "No"));

            firebaseAnalytics.logEvent("A_OpenCV", ConversionUtils.buildBundle("Supported", "No", null, null));
        }
    }

    /**
     * Sets up in-app billing and its listeners.
     */
    private void setupBilling() {

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new IabHelper(this.getApplicationContext(), base64EncodedPublicKey);

        // When setup succeeds the inventory is queried at once, which restores purchase flags on
        // every start; a failed setup does nothing further here.
        purchaseListener = new IabHelper.OnSetupFinishedListener() {

            @Override
            public void onSetupFinished(IabResult result) {
                // The callback reads inventoryListener from the field when it runs, so the
                // assignment further down takes effect for a callback that arrives after this
                // method returns.
                if (result.isSuccess()) {
                    try {
                        billingHelper.queryInventoryAsync(true, fileNames, inventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        // startSetup can throw; the user then sees a service-unavailable toast and billing stays
        // unready.
        try {
            billingHelper.startSetup(purchaseListener);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }

        // Applies the query result: starts RestorePurchasesTask, rewrites the purchase flags from
        // owned products, and opens PurchasesActivity after a manual restore.
        inventoryListener = new IabHelper.InventoryListener() {

            @Override
            public void onInventoryLoaded(IabResult result, Inventory inventory) {

                // The task runs whenever an inventory object is present, even if the result
                // reports failure.
                if (inventory != null) {
                    new RestorePurchasesTask().execute(inventory);
                }

                // On failure the manual-restore flag is dropped and the toast is posted to the
                // main looper, so it is shown on the UI thread whatever thread delivered the
                // result.
                if (result.isFailure()) {
                    billingReady = false;

                    Handler handler = new Handler(getMainLooper());

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                        }
                    });

                } else {

                    // Owning any of the 19 lifetime ids (the base id, the a, b and t variants, and
                    // 1 to 15) marks the user subscribed; owning none clears the flag, so the
                    // stored value always follows the latest inventory.
                    if (inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_a") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_b") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_t") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_1") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_2") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_3") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_4") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_5") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_6") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_7") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_8") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_9") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_10") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_11") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_12") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_13") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_14") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime_15"))

                        settings.setUserSubscribed(true);
                    else
                        settings.setUserSubscribed(false);


                    // Owning any of the 14 business extension ids (base, a, b, t and 1 to 10) sets
                    // the all-conversions flag; owning none clears it.
                    if (inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_a") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_b") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_t") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_1") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_2") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_3") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_4") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_5") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_6") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_7") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_8") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_9") ||
                            inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension_10")
                            ) {
                        settings.setAllConversionsPurchase(true);
                    } else {
                        settings.setAllConversionsPurchase(false);
                    }

                    // The batch conversions product is a single id and sets its own flag.
                    if (inventory.hasPurchase("com.cyvetix.publishertopdf.batch_conversions"))
                        settings.setBatchConversionsPurchase(true);
                    else
                        settings.setBatchConversionsPurchase(false);


                    // Only a manual restore sets this flag, so PurchasesActivity opens after that
                    // query and not after the automatic one.
                    if (billingReady) {

                        billingReady = false;

                        startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                    }
                }
            }
        };


        // Handles the lifetime purchase flow. The outcome is reported to ConversionManager with
        // "1" for a matching purchase and "0" otherwise, using the current list size as the file
        // count.
        lifetimeConsumeListener = new IabHelper.OnPurchaseFinishedListener() {

            @Override
            public void onPurchaseFinished(IabResult result, Purchase info) {

                ConversionManager conversionManager = new ConversionManager(MainActivity.this);
                // The file count sent with each offer report is the number of jobs in the list, as
                // a string.
                String filesToConvert = String.valueOf(TransferState.getInstance(MainActivity.this).getFiles().size());

                if (result.isFailure()) {
                    // Response 7 is treated like a successful purchase: the title toast, the
                    // subscribed flag and the conversion all follow.
                    if (result.getResponse() == 7) {
                        Toast.makeText(MainActivity.this, ConversionUtils.getPurchaseTitle(iapManager.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();

                        // handlePurchase sets the subscribed flag only when the SKU is one of the
                        // lifetime ids.
                        handlePurchase(iapManager.getSku());

                        // The files stamped before the purchase dialog appeared are converted now.
                        startConversion();

                    } else if (result.getResponse() == -1005) {
                        // Response -1005 only reports that the offer was not taken; unlike the
                        // other failures, no TransferState change is sent.
                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "lifetime",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "0", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                    } else {
                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "lifetime",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "0", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                        // Other failures also notify the state with a null job so observers
                        // refresh.
                        TransferState.getInstance(MainActivity.this).notifyFileChanged((ConversionJob) null);
                    }
                } else {
                    // A success for a different SKU counts as not bought and converts nothing.
                    if (info.getSku().equals(iapManager.getSku())) {

                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "lifetime",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "1", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                        Toast.makeText(MainActivity.this, ConversionUtils.getPurchaseTitle(iapManager.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();

                        handlePurchase(iapManager.getSku());

                        startConversion();

                    } else {

                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "lifetime",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "0", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                        TransferState.getInstance(MainActivity.this).notifyFileChanged((ConversionJob) null);
                    }
                }
            }
        };

        // Same pattern for the all-conversions pack, but the pack flag is granted and the
        // conversion starts only when convertAfterUpgrade was set by the PUB offer dialog.
        allConversionsPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {

            @Override
            public void onPurchaseFinished(IabResult result, Purchase info) {

                ConversionManager conversionManager = new ConversionManager(MainActivity.this);
                String filesToConvert = String.valueOf(TransferState.getInstance(MainActivity.this).getFiles().size());

                if (result.isFailure()) {
                    if (result.getResponse() == 7) {

                        Toast.makeText(MainActivity.this, ConversionUtils.getPurchaseTitle(allConversionsPackProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        // grantBusinessExtension sets the pack flag only for one of the 14
                        // business extension ids.
                        grantBusinessExtension(allConversionsPackProduct.getSku());

                        // Without convertAfterUpgrade a successful purchase only unlocks the pack;
                        // nothing is converted.
                        if (convertAfterUpgrade) {
                            startConversion();
                        }

                    } else if (result.getResponse() == -1005) {

                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "extension",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "0", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                    } else {

                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "extension",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "0", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                    }
                } else {
                    // A success for another SKU is reported as "0" and nothing is granted.
                    if (info.getSku().equals(allConversionsPackProduct.getSku())) {

                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "extension",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "1", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                        Toast.makeText(MainActivity.this, ConversionUtils.getPurchaseTitle(allConversionsPackProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        grantBusinessExtension(allConversionsPackProduct.getSku());

                        if (convertAfterUpgrade) {
                            startConversion();
                        }
                    } else {

                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "extension",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "0", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                    }
                }
            }
        };
    }


    /**
     * Builds the ids queried from the inventory: four lifetime ids, the batch id, four business
     * ids, then lifetime 1 to 15 and business 1 to 10, 34 ids in all.
     */
    private void buildProductIds() {

        // A new list each call, so calling it again does not duplicate entries.
        fileNames = new ArrayList<String>();

        fileNames.add("com.cyvetix.publishertopdf.lifetime");
        fileNames.add("com.cyvetix.publishertopdf.lifetime_t");
        fileNames.add("com.cyvetix.publishertopdf.lifetime_a");
        fileNames.add("com.cyvetix.publishertopdf.lifetime_b");
        fileNames.add("com.cyvetix.publishertopdf.batch_conversions");

        fileNames.add("com.cyvetix.publishertopdf.businessextension");
        fileNames.add("com.cyvetix.publishertopdf.businessextension_t");
        fileNames.add("com.cyvetix.publishertopdf.businessextension_a");
        fileNames.add("com.cyvetix.publishertopdf.businessextension_b");

        // i runs from 1 to 15 because the bound is exclusive; for example the last id added ends
        // in "_15".
        for (int i = 1; i < 16; i++) {

            fileNames.add("com.cyvetix.publishertopdf.lifetime_" + i);
        }

        // The bound 11 gives business extension ids 1 to 10.
        for (int i = 1; i < 11; i++) {

            fileNames.add("com.cyvetix.publishertopdf.businessextension_" + i);
        }
    }

    /**
     * Builds the star rating dialog. One to three stars only mark a choice and need Submit, which
     * saves the text and count; four or five stars save the rating, close the dialog and open the
     * store page at once.
     */
    private void showReviewDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View alertDialogView = inflater.inflate(R.layout.review_us_dialog, null);

        final ImageView oneStar = alertDialogView.findViewById(R.id.star_one);
        final ImageView twoStars = alertDialogView.findViewById(R.id.star_two);
        final ImageView threeStars = alertDialogView.findViewById(R.id.star_three);
        final ImageView fourStars = alertDialogView.findViewById(R.id.star_four);
        final ImageView fiveStars = alertDialogView.findViewById(R.id.star_five);
        final TextView helpWithWhat = alertDialogView.findViewById(R.id.review_info_line);
        final TextView thankYou = alertDialogView.findViewById(R.id.review_thank_you);
        final EditText writeSomething = alertDialogView.findViewById(R.id.review_edit_text);
        final Button submitButton = alertDialogView.findViewById(R.id.review_button);
        final LinearLayout progress = alertDialogView.findViewById(R.id.review_progress);
        final LinearLayout reviewStars = alertDialogView.findViewById(R.id.review_stars_layout);
        final LinearLayout reviewInfo = alertDialogView.findViewById(R.id.review_info);
        final ProgressBar reviewProgress = alertDialogView.findViewById(R.id.review_bar);

        // Used to repaint all five stars in one loop per choice.
        final ImageView[] imageViews = {oneStar, twoStars, threeStars, fourStars, fiveStars};

        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                .putCustomAttribute("Rate (UI)", "Options menu"));

        firebaseAnalytics.logEvent("A_Rate_and_recommend_app", ConversionUtils.buildBundle("Rate_UI", "Options menu", null, null));

        // A saved description is put back into the text field so earlier text is not lost.
        if (!settings.getReviewDescription().equals("")) {
            writeSomething.setText(settings.getReviewDescription());
        }

        // Restore the previously saved rating; any other value shows empty stars
        switch (settings.getReviewStars()) {
            // Restores the saved rating. The default case covers 0 and any value outside 1 to 5,
            // showing five empty stars and starCount 0.
            default:
                for (ImageView imageView : imageViews) {
                    imageView.setImageResource(R.drawable.empty_star);
                }
                starCount = 0;
                break;
            // Each rating has its own filled-star drawable, applied to the first N stars; the rest
            // get the empty star.
            case 1:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_one);
                    else imageView.setImageResource(R.drawable.empty_star);
                }
                starCount = 1;
                break;
            case 2:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_two);
                    else if (imageView == twoStars) imageView.setImageResource(R.drawable.stars_two);
                    else imageView.setImageResource(R.drawable.empty_star);
                }
                starCount = 2;
                break;
            case 3:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_three);
                    else if (imageView == twoStars) imageView.setImageResource(R.drawable.stars_three);
                    else if (imageView == threeStars) imageView.setImageResource(R.drawable.stars_three);
                    else imageView.setImageResource(R.drawable.empty_star);
                }
                starCount = 3;
                break;
            case 4:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_four);
                    else if (imageView == twoStars) imageView.setImageResource(R.drawable.stars_four);
                    else if (imageView == threeStars) imageView.setImageResource(R.drawable.stars_four);
                    else if (imageView == fourStars) imageView.setImageResource(R.drawable.stars_four);
                    else imageView.setImageResource(R.drawable.empty_star);
                }
                starCount = 4;
                break;
            case 5:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_five);
                    else if (imageView == twoStars) imageView.setImageResource(R.drawable.stars_five);
                    else if (imageView == threeStars) imageView.setImageResource(R.drawable.stars_five);
                    else if (imageView == fourStars) imageView.setImageResource(R.drawable.stars_five);
                    else imageView.setImageResource(R.drawable.stars_five);
                }
                starCount = 5;
                break;
        }

        // The dialog has no buttons; it closes from Submit's delayed dismiss, from the four- or
        // five-star taps, or when cancelled by the user.
        final Dialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(alertDialogView).create();

        dialog.show();

        // One to three stars only record the choice; the text and count are saved when Submit is
        // pressed.
        oneStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_one);
                    else imageView.setImageResource(R.drawable.empty_star);
                }

                // starSelected lets Submit proceed; clearing the show flag stops the automatic
                // rate prompt from appearing again.
                starSelected = true;
                starCount = 1;
                settings.setShowRateAppDialog(false);
            }
        });

        twoStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_two);
                    else if (imageView == twoStars) imageView.setImageResource(R.drawable.stars_two);
                    else imageView.setImageResource(R.drawable.empty_star);
                }

                starSelected = true;
                starCount = 2;
                settings.setShowRateAppDialog(false);
            }
        });

        threeStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_three);
                    else if (imageView == twoStars) imageView.setImageResource(R.drawable.stars_three);
                    else if (imageView == threeStars) imageView.setImageResource(R.drawable.stars_three);
                    else imageView.setImageResource(R.drawable.empty_star);
                }

                starSelected = true;
                starCount = 3;
                settings.setShowRateAppDialog(false);
            }
        });

        fourStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_four);
                    else if (imageView == twoStars) imageView.setImageResource(R.drawable.stars_four);
                    else if (imageView == threeStars) imageView.setImageResource(R.drawable.stars_four);
                    else if (imageView == fourStars) imageView.setImageResource(R.drawable.stars_four);
                    else imageView.setImageResource(R.drawable.empty_star);
                }

                // Four and five stars skip the Submit step. The rating is saved here and the store
                // page opens straight away. starCount is not updated, so the rating saved here
                // comes from the literal value.
                starSelected = true;
                // The rating is saved as the literal 4 because starCount is left unchanged on this
                // path.
                settings.setReviewStars(4);
                settings.setShowRateAppDialog(false);

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (Stars)", "4"));
                Bundle rateApp = new Bundle();
                rateApp.putInt("Rate_Stars", 4);
                firebaseAnalytics.logEvent("A_Rate_and_recommend_app", rateApp);

                // Needed for the store page URI of this app.
                final String appPackageName = getPackageName();
                try {
                    dialog.dismiss();
                    // The store app's market scheme is tried first; if no activity handles it, the
                    // web details page is opened instead. The dialog is dismissed in both paths
                    // before leaving.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                } catch (ActivityNotFoundException anfe) {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // Five stars follow the same direct-to-store path as four stars, saving 5.
        fiveStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(R.drawable.stars_five);
                    else if (imageView == twoStars) imageView.setImageResource(R.drawable.stars_five);
                    else if (imageView == threeStars) imageView.setImageResource(R.drawable.stars_five);
                    else if (imageView == fourStars) imageView.setImageResource(R.drawable.stars_five);
                    else imageView.setImageResource(R.drawable.stars_five);
                }

                starSelected = true;
                settings.setReviewStars(5);
                settings.setShowRateAppDialog(false);

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (Stars)", "5"));
                Bundle rateApp = new Bundle();
                rateApp.putInt("Rate_Stars", 5);
                firebaseAnalytics.logEvent("A_Rate_and_recommend_app", rateApp);

                final String appPackageName = getPackageName();
                try {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                } catch (ActivityNotFoundException anfe) {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // The cursor appears only once the field is tapped.
        writeSomething.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeSomething.setCursorVisible(true);
            }
        });

        // Submit checks starSelected, which is set by any star tap in this or an earlier opening
        // of the dialog.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (starSelected) {
                    // Both the text and starCount are stored, so the next opening restores them.
                    settings.setReviewDescription(writeSomething.getText().toString());
                    settings.setReviewStars(starCount);

                    // The rating section is hidden behind a progress bar while the thank-you
                    // sequence plays.
                    progress.setVisibility(View.VISIBLE);
                    reviewProgress.setVisibility(View.VISIBLE);
                    reviewInfo.setVisibility(View.INVISIBLE);

                    // At 1350 ms the progress bar goes and the thank-you text fades in over 450
                    // ms, finishing at 1800 ms; the dismiss at 2550 ms leaves it fully visible for
                    // 750 ms.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reviewProgress.setVisibility(View.GONE);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                            alphaAnimation.setDuration(450);
                            thankYou.setVisibility(View.VISIBLE);
                            thankYou.startAnimation(alphaAnimation);
                        }
                    }, 1350);

                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 2550);

                    // Once a rating is submitted the automatic prompt is switched off.
                    settings.setShowRateAppDialog(false);

                    // starCount is 1 to 3 on this path or the restored value, and that number is
                    // logged.
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Rate (Stars)", String.valueOf(starCount)));
                    Bundle rateApp = new Bundle();
                    rateApp.putInt("Rate_Stars", starCount);
                    firebaseAnalytics.logEvent("A_Rate_and_recommend_app", rateApp);

                } else {
                    // No star chosen yet: shake the stars
                    final ObjectAnimator animation1 = ObjectAnimator.ofFloat(reviewStars, "rotation", 0f, 5f);
                    animation1.setDuration(100);
                    animation1.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation1.start();

                    // Three 100 ms rotations started at 0, 100 and 200 ms swing the stars 0 to 5
                    // degrees, 5 to −5, and −5 back to 0, a 300 ms shake that ends level.
                    final ObjectAnimator animation2 = ObjectAnimator.ofFloat(reviewStars, "rotation", 5f, -5f);
                    animation2.setDuration(100);
                    animation2.setStartDelay(100);
                    animation2.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation2.start();

                    final ObjectAnimator animation3 = ObjectAnimator.ofFloat(reviewStars, "rotation", -5f, 0f);
                    animation3.setDuration(100);
                    animation3.setStartDelay(200);
                    animation3.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation3.start();
                }
            }
        });
    }

    /**
     * Not reset when the review dialog is built, so after any star tap, a later opening accepts
     * Submit with the restored count.
     */
    private boolean starSelected = false;

    /**
     * Registers the seven receivers created by initReceivers. The permission argument limits
     * senders to apps holding that permission, and the null handler runs onReceive on the main
     * thread.
     */
    private void registerReceivers() {
        // Refresh broadcasts trigger updateUI and, with a slow-conversion status, the
        // slow-conversion dialog.
        final IntentFilter refreshFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_REFRESH_UI");
        registerReceiver(refreshReceiver, refreshFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        // Completion broadcasts refresh the list and may show the rate prompt.
        final IntentFilter conversionDoneF = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        registerReceiver(conversionDoneReceiver, conversionDoneF, "com.cyvetix.publishertopdf.PRIVATE", null);

        final IntentFilter networkErrorFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_NETWORK_NOTIFICATION");
        // ACTION_SHOW_NETWORK_NOTIFICATION is delivered to networkErrorReceiver.
        registerReceiver(networkErrorReceiver, networkErrorFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        // Upload progress updates the matching row's secondary progress bar and percentage.
        final IntentFilter uploadProgressFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_UPLOAD_PROGRESS");
        registerReceiver(uploadProgressReceiver, uploadProgressFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        // The progress-init broadcast resets the matching row's label to 0 percent.
        final IntentFilter progressStartFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_UPLOAD_PROGRESS_INIT");
        registerReceiver(progressStartReceiver, progressStartFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        // Download progress is kept separate from upload progress in TransferState.
        final IntentFilter downloadProgressFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_DOWNLOAD_PROGRESS");
        registerReceiver(downloadProgressReceiver, downloadProgressFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        // Discount broadcasts only set the pending discount flags.
        final IntentFilter discountFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_DISCOUNT_NOTIFICATION");
        registerReceiver(discountReceiver, discountFilter, "com.cyvetix.publishertopdf.PRIVATE", null);
    }
    private boolean initialized;
    // true when the cropped image goes to PDF, false when it goes to Word
    private boolean cropForPdf;
    private TextView statusLabel;


    // Creates the broadcast receivers used by the activity
    private void initReceivers() {

        // Every refresh broadcast rebuilds the list; with the status "slow_conversion_start" it
        // also swaps any progress or rate dialog for the animated slow-conversion dialog.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI();
                String status = intent.getStringExtra("intent_status");
                // The null check comes first so broadcasts without a status only refresh the list.
                if (status!= null && status.equals("slow_conversion_start")) {
                    // The old dialogs are closed first so only one dialog stays on screen.
                    if(progressDialog!= null ) {
                        progressDialog.dismiss();
                    }
                    if(conversionDialog!= null){
                        conversionDialog.dismiss();
                    }
                    LayoutInflater dialogInflater = LayoutInflater.from(MainActivity.this);
                    View view2 = dialogInflater.inflate(R.layout.slow_conversion_dialog, null);

                    FrameLayout frame1 = view2.findViewById(R.id.circular_shape1);
                    FrameLayout frame2 = view2.findViewById(R.id.circular_shape2);
                    FrameLayout frame3 = view2.findViewById(R.id.circular_shape3);

                    // The three circles use two scale-and-fade animations; the second and third
                    // share the second one.
                    Animation startAnimation1 = AnimationUtils.loadAnimation(MainActivity.this,R.anim.scaleupandfade); // You can use any XML animation
                    frame1.startAnimation(startAnimation1);

                    Animation startAnimation2 = AnimationUtils.loadAnimation(MainActivity.this,R.anim.scaleupandfade2); // You can use any XML animation
                    frame2.startAnimation(startAnimation2);

                    Animation startAnimation3 = AnimationUtils.loadAnimation(MainActivity.this,R.anim.scaleupandfade2); // You can use any XML animation
                    frame3.startAnimation(startAnimation3);

                    progressDialog = new AlertDialog.Builder(MainActivity.this,R.style.AppCompatAlertDialogStyle)
                            .setView(view2)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismisses through the field, which holds this dialog unless
                                    // another slow-start refresh has already replaced it.
                                    progressDialog.dismiss();
                                }
                            })
                            .show();
                }

            }//END of onReceive

        };

        //----------------------------------------------------------------------------------------------------
        conversionDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is refreshed before deciding on the rate prompt.
                updateUI();
                String status = intent.getStringExtra("intent_status");

                // Only the exact status "failed" counts as a failure; a missing status counts as
                // success.
                boolean failed = status != null && status.equals("failed");

                // For an ordered broadcast this sets the result code the sender sees once
                // receivers have run.
                setResultCode(Activity.RESULT_CANCELED);

                // Example: a successful, uncanceled completion with the counter at 15 and no rate
                // dialog showing opens the prompt; a counter of 16 or a showing prompt does not.
                if(conversionDialog == null || !conversionDialog.isShowing()) {
                    if (!failed && !TransferState.getInstance(MainActivity.this).isDownloadCanceled() && settings.getCounterRateUsDialog() % 5 == 0) {
                        showRateDialog();
                    }

                }
                // The canceled flag is reset after every completion so the next completion is
                // judged on its own.
                TransferState.getInstance(MainActivity.this).setDownloadCanceled(false);


            }
        };


        //----------------------- BROADCAST RECEIVERS

        networkErrorReceiver = new BroadcastReceiver() {
            // Refreshes the list, marks the ordered broadcast canceled and either shows the
            // connection dialog or resets the shown flag.
            @Override
            public void onReceive(Context context, Intent intent) {

                updateUI();

                setResultCode(Activity.RESULT_CANCELED);

                // isBillingAvailable is the same check that produces the no-connection toast in
                // the job builders; when it fails, a non-cancelable dialog explains the problem.
                if(!ConversionUtils.isBillingAvailable(MainActivity.this)){
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this,R.style.AppCompatAlertDialogStyle)
                            .setView(R.layout.network_connection_dialog)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The shown flag is cleared once the user acknowledges, or
                                    // immediately when the check passes, so the next network
                                    // problem can notify again.
                                    settings.setNetworkNotificationShown(false);
                                }
                            })
                            .show();

                    // These are set after show and make the dialog close only through its button.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                }else {
                    settings.setNetworkNotificationShown(false);
                }

            }
        };


        // Finds the job by id and writes the percentage to its row if the row is currently bound.
        uploadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {

                 // Broadcasts without a job id are ignored.
                 String jobId = intent.getStringExtra("progress_job_id");
                 if(jobId!= null){

                     // Every job is compared, so if two jobs shared an id each bound row would be
                     // updated.
                     for(int i = 0; i < TransferState.getInstance(MainActivity.this).getFiles().size(); i++){
                         if(jobId.equals(TransferState.getInstance(MainActivity.this).getFiles().get(i).getJobId())) {
                             // The holder is attached to the job when a row is bound; a job with
                             // no visible row has none and is skipped.
                             FileViewHolder holder = TransferState.getInstance(MainActivity.this).getFiles().get(i).getViewHolder();
                             if(holder != null){
                                 // The progress extra must be a decimal integer string;
                                 // Integer.valueOf throws NumberFormatException on anything else,
                                 // and this receiver has no try block.
                                 holder.secondaryProgressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                                 TransferState.getInstance(MainActivity.this).setUploadProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                                 holder.progressBarTextView.setText(intent.getStringExtra("progress_status") + "%");
                             }
                         }
                     }
                 }
            }
        };


        downloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {

                // Same lookup as the upload receiver, using the download extras.
                String jobId = intent.getStringExtra("progress_job_id");
                if(jobId!= null){

                    // The job list is fetched from TransferState on every pass, so changes made to
                    // it during the loop are seen.
                    for(int i = 0; i < TransferState.getInstance(MainActivity.this).getFiles().size(); i++){
                        if(jobId.equals(TransferState.getInstance(MainActivity.this).getFiles().get(i).getJobId())) {
                            FileViewHolder holder = TransferState.getInstance(MainActivity.this).getFiles().get(i).getViewHolder();
                            if(holder != null){
                                // Uses the "progress_status_download" extra rather than
                                // "progress_status", and records the value through setDownloadProgress, so
                                // upload and download progress are stored separately.
                                holder.secondaryProgressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                                TransferState.getInstance(MainActivity.this).setDownloadProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                                holder.progressBarTextView.setText(intent.getStringExtra("progress_status_download") + "%");
                            }
                        }
                    }
                }


            }
        };

        progressStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {

                // Wrapped in a try so a bad progress extra is logged instead of crashing the
                // activity.
                try {
                    String jobId = intent.getStringExtra("progress_job_id");
                    if (jobId != null) {

                        for (int i = 0; i < TransferState.getInstance(MainActivity.this).getFiles().size(); i++) {
                            if (jobId.equals(TransferState.getInstance(MainActivity.this).getFiles().get(i).getJobId())) {

                                // The list is rebuilt before the holder is read, so the row shows
                                // the job's new status along with the reset percentage.
                                MainActivity.this.updateUI();
                                FileViewHolder holder = TransferState.getInstance(MainActivity.this).getFiles().get(i).getViewHolder();

                                if (holder != null) {
                                    // The bar takes the sent value while the label is forced to
                                    // "0%".
                                    holder.secondaryProgressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                                    holder.progressBarTextView.setVisibility(View.VISIBLE);
                                    holder.progressBarTextView.setText("0%");
                                }

                            }
                        }

                    }
                }catch (Exception ex){
                    Crashlytics.logException(ex);
                }

            }
        };

        // Marks a discount as pending only when the matching product is not already owned.
        discountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Tells the sender of an ordered broadcast that it was handled here.
                setResultCode(Activity.RESULT_CANCELED);
                String purchase = intent.getStringExtra("discount_type");
                if (purchase != null) {
                    // "FC" discounts depend on the subscription; every other type depends on the
                    // all-conversions pack.
                    if (purchase.equals("FC")) {
                        if (!settings.hasUserSubscription()) {
                            fcDiscountPending = true;
                        }
                    } else {
                        if (!settings.isAllConversionsPurchase()) {
                            discountPending = true;
                        }
                    }
                }
            }
        };
    }

    /**
     * Configures remote config with defaults, then fetches; a successful fetch activates the
     * values and checks for a newer app version.
     */
    private void initRemoteConfig() {

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Default settings; the developer mode check below reads the same settings.
        FirebaseRemoteConfigSettings config = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(config);

        // Set default Remote Config parameter values.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // 43,200 seconds is 12 hours of caching; developer mode uses 0 so every fetch goes to the
        // server.
        long cacheExpiration = 43200;

        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            remoteConfig.activateFetched();
                            // Runs only after activation, so it compares against the values just
                            // fetched.
                            checkAppVersion();
                        }

                    }
                });
    }

    /**
     * Gives every job stored with a placeholder id a new unique id, once; the flag is cleared
     * before the loop so a failure midway does not repeat it.
     */
    private void assignJobIds() {

        settings.setAddJobId(false);
        // The loop edits the job objects in this list and then hands the same list back to
        // TransferState.
        ArrayList<ConversionJob> filesArray = TransferState.getInstance(this).getFiles();

        for(int i = 0; i < filesArray.size(); i++){
            // A job id of a single space marks a job saved before it had an id; each gets a fresh
            // unique name and is saved again.
            if(filesArray.get(i).getJobId().equals(" ")){

                // Each changed job is written back by its file path, so the stored entry is
                // replaced rather than added again.
                filesArray.get(i).setJobId(ConversionUtils.generateUniqueName());
                settings.replaceFileByName(filesArray.get(i), filesArray.get(i).getFilePath());
            }
        }
        TransferState.getInstance(this).setFiles(filesArray);
    }

    /**
     * Records whether Google Play services is installed with a version code of at least 9,000,000.
     */
    private void checkPlayServices() {
        try {
            // Throws NameNotFoundException when the package is absent; the exception is only
            // logged and the stored flag keeps its previous value.
            PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            int version = info.versionCode;

            // Example: version code 8,999,999 stores false and 9,000,000 stores true.
            if(version >= 9000000){

                settings.setPlayServicesAvailable(true);

            }else{
                settings.setPlayServicesAvailable(false);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Compares the built-in version code with the remote value and shows the update dialog when
     * the remote one is higher.
     */
    private void checkAppVersion() {

        int versionCode = 30000024;
        // The remote parameter falls back to the default from the XML defaults when it was never
        // fetched.
        long newversion = remoteConfig.getLong("app_version_publisher_to_pdf");
            if (versionCode < newversion) {
                // Before the user has chosen Later, the dialog appears on every successful fetch
                // that finds a newer version.
                if(!settings.isShowLaterNewVersionsDialog()){
                    showUpdateDialog();
                }else{
                    // After Later, the counter grows by one per check and the dialog returns only
                    // on multiples of ten; for example counts 10 and 20 show it and 11 to 19 do
                    // not.
                    settings.setCounterNewVersionsDialog(settings.getCounterNewVersionsDialog()+1);
                    if(settings.getCounterNewVersionsDialog() % 10 == 0){
                        showUpdateDialog();
                    }
                }
            }
    }


    /**
     * Stores the token on every successful fetch and the instance id only the first time, guarded
     * by a stored flag.
     */
    private void fetchFirebaseToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                //Store the Firebase token
                settings.setToken(instanceIdResult.getToken());
                //Store the instance id once
                if(!settings.isInstanceIdStored()) {
                    // The flag keeps the first instance id even if a later fetch returns a
                    // different one.
                    settings.setInstanceId(instanceIdResult.getId());
                    settings.setInstanceIdStored(true);
                }

            }
        });
    }


    /** Dialogs **/

    public void showImageConversionDialog() {

        // Offers PDF or Word output for images. A single image with a known URI goes through the
        // crop editor first; several images, or no URI, start converting at once.
        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View view = dialogInflater.inflate(R.layout.conversion_type_dialog_for_image, null);


        LinearLayout pubToPdf = view.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWord = view.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog d = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        d.show();


        // The same listener pattern serves both choices; only the type codes and cropForPdf
        // differ.
        pubToPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every selected file gets the same target before either branch runs.
                for (int i = 0; i< selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionType("2PDF");
                    selectedFiles.get(i).setLocalConversionType("IMAGE_TO_PDF");
                }

                //Check which conversion this is
                if(selectedFiles.size() <= 1 && fileUri != null){

                    // The original image bytes are kept in ImageStorage before cropping; read
                    // failures are logged and the crop still opens.
                    try {
                        InputStream iStream = getContentResolver().openInputStream(fileUri);
                        byte[] inputData = readStream(iStream);
                        ImageStorage.store(inputData);
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }

                    // Read back in onActivityResult to stamp PDF or Word types on the cropped job.
                    cropForPdf = true;
                    // Crop settings: no guidelines, rotation both ways allowed, no flipping, JPEG
                    // at quality 90, and an initial crop window inset 5 percent from each edge.
                    CropImage.activity(fileUri)
                            .setGuidelines(CropImageView.Guidelines.OFF)
                            .setAllowRotation(true)
                            .setAllowCounterRotation(true)
                            .setAllowFlipping(false)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setOutputCompressQuality(90)
                            .setInitialCropWindowPaddingRatio(0.05f)
                            .setBorderLineColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                            .setBorderCornerColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                            .setGuidelinesColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                            .start(MainActivity.this);
                }else{
                    // Without a single URI the types just stamped are converted directly.
                    startConversion();
                }

                // The chooser closes whichever branch ran; the crop editor then returns through
                // onActivityResult.
                d.dismiss();
            }
        });

        pubToWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i< selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionType("CC-IMG2DOC");
                    selectedFiles.get(i).setLocalConversionType("IMAGE_TO_WORD");
                }

                //Check which conversion that this is
                if(selectedFiles.size() <= 1 && fileUri != null){

                    try {
                        InputStream iStream = getContentResolver().openInputStream(fileUri);
                        byte[] inputData = readStream(iStream);
                        ImageStorage.store(inputData);

                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }

                    // false makes the crop result stamp the Word image types.
                    cropForPdf = false;
                    CropImage.activity(fileUri)
                            .setGuidelines(CropImageView.Guidelines.OFF)
                            .setAllowRotation(true)
                            .setAllowCounterRotation(true)
                            .setAllowFlipping(false)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setOutputCompressQuality(90)
                            .setInitialCropWindowPaddingRatio(0.05f)
                            .setBorderLineColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                            .setBorderCornerColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                            .setGuidelinesColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                            .start(MainActivity.this);
                }else{
                    startConversion();
                }
                d.dismiss();
            }
        });
    }

    /**
     * Offers an update; Later records the choice so future prompts come only every tenth check,
     * and Update opens the store page through a chooser.
     */
    public void showUpdateDialog(){

        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View view = dialogInflater.inflate(R.layout.new_version_available, null);

        dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Once set, checkAppVersion shows this dialog only on every tenth check.
                        settings.setShowLaterNewVersionsDialog(true);
                        MainActivity.this.dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The store page is opened through a chooser, guarded by a query so it is
                        // launched only when an app can handle it.
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.cyvetix.publishertopdf");
                        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                        Intent chooserIntent = Intent.createChooser(appStoreIntent, getString(R.string.complete_action_using));

                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(chooserIntent, 0);
                        boolean isIntentSafe = activities.size() > 0;

                        if (isIntentSafe) {
                            startActivity(chooserIntent);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.no_send_activity),
                                    Toast.LENGTH_LONG).show();
                        }
                        // Dismisses through the shared field, which refers to this dialog unless
                        // another dialog has replaced it.
                        MainActivity.this.dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Asks for PDF quality and page size, then schedules the local PDF creation job with those
     * values; Cancel schedules nothing.
     */
    public void showPdfSettingsDialog() {

        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View view = dialogInflater.inflate(R.layout.pdf_settings, null);
        final RadioGroup radioGroup = view.findViewById(R.id.radio_group_quality);
        final RadioGroup radioGroup2 = view.findViewById(R.id.radio_group_page_size);
        dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Example: Low quality and Letter size give quality 2 and page size 1, so
                        // the job is scheduled as (2, 1, 1).
                        int quality = radioGroup.getCheckedRadioButtonId();

                        // An unchecked group returns -1 and falls into the final else, giving
                        // quality 0.
                        if (quality == R.id.radio_button_low) {
                            qualitySetting = 2;
                        } else if (quality == R.id.radio_button_medium) {
                            qualitySetting = 1;
                        } else {
                            qualitySetting = 0;
                        }

                        int pageSize = radioGroup2.getCheckedRadioButtonId();

                        // As above, no selection falls through to page size 2.
                        if (pageSize == R.id.radio_button_cropped_part) {
                            pageSizeSetting = 0;
                        } else if (pageSize == R.id.radio_button_letter) {
                            pageSizeSetting = 1;
                        } else {
                            pageSizeSetting = 2;
                        }

                        // The choices only apply to the scheduled PDF job; cancelling keeps the
                        // earlier qualitySetting and pageSizeSetting, which start at 1 and 1.
                        PDFCreationJob.scheduleJob(MainActivity.this, qualitySetting, pageSizeSetting, 1);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel leaves the earlier settings and schedules nothing, so the image is
                    // not converted.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                })
                .create();


        dialog.show();
    }
    private AlertDialog purchaseDialog;

    private boolean preferenceRead;
    private boolean retryEnabled = false;
    private IabHelper.OnSetupFinishedListener setupFinishedListener;

    /**
     * PDF input dialog with six targets: Word, Excel, PowerPoint, JPEG, DWG and text. Each choice
     * stamps the same code on both type fields of every file, starts converting, closes the dialog
     * and refreshes the list.
     */
    public void showConversionTypeDialog(){

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog, null);

        LinearLayout word = conversionTypeView.findViewById(R.id.word_conversion);
        LinearLayout excel = conversionTypeView.findViewById(R.id.excel_conversion);
        LinearLayout powerpoint = conversionTypeView.findViewById(R.id.powerpoint_conversion);
        LinearLayout image = conversionTypeView.findViewById(R.id.image_conversion);
        LinearLayout autocad = conversionTypeView.findViewById(R.id.autocad_conversion);
        LinearLayout text = conversionTypeView.findViewById(R.id.text_conversion);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        final AlertDialog d = builder.create();
        d.show();

        word.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every entry gets the target, since all entries were checked to share one
                // extension.
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2DOC");
                    selectedFiles.get(x).setLocalConversionType("PDF2DOC");
                }
                // startConversion reads the types just set, so they must be stamped before this
                // call.
                startConversion();
                d.dismiss();
                // Refreshes the list so the queued files appear.
                updateUI();
            }
        });

        excel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2XLS");
                    selectedFiles.get(x).setLocalConversionType("PDF2XLS");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });

        powerpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2PPTX");
                    selectedFiles.get(x).setLocalConversionType("PDF2PPTX");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2JPEG");
                    selectedFiles.get(x).setLocalConversionType("PDF2JPEG");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });

        autocad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2DWG");
                    selectedFiles.get(x).setLocalConversionType("PDF2DWG");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2TXT");
                    selectedFiles.get(x).setLocalConversionType("PDF2TXT");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });
    }

    /**
     * Publisher input: PDF is processed with the local type PUB2PDF, and Word is stamped
     * CC-PUB2DOC.
     */
    public void showPubConversionDialog() {

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_pub, null);

        LinearLayout pubToPdfConversion = conversionTypeView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWordConversion = conversionTypeView.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        final AlertDialog d = builder.create();
        d.show();

        pubToPdfConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("2PDF");
                    // The remote type 2PDF is paired with the local type PUB2PDF, which
                    // startConversion treats as an upload type.
                    selectedFiles.get(x).setLocalConversionType("PUB2PDF");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });

        pubToWordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++) {
                    // Word output uses the same code for both fields.
                    selectedFiles.get(x).setConversionType("CC-PUB2DOC");
                    selectedFiles.get(x).setLocalConversionType("CC-PUB2DOC");
                }

                startConversion();

                d.dismiss();
                updateUI();
            }
        });

    }

    /**
     * Publisher dialog for subscribers without the pack. PDF starts at once; Word stamps the
     * types, opens the pack purchase dialog and flags that the purchase should start the
     * conversion.
     */
    public void showPubBeOfferDialog() {

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_pub_be_offer, null);

        LinearLayout pubToPdfConversion = conversionTypeView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWordConversion = conversionTypeView.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        // Kept in a field so showNewPurchaseDialog can close it when its banner is tapped.
        infoDialog = builder.create();
        infoDialog.show();

        pubToPdfConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("2PDF");
                    selectedFiles.get(x).setLocalConversionType("PUB2PDF");
                }
                startConversion();
                infoDialog.dismiss();
                updateUI();
            }
        });

        pubToWordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++) {
                    selectedFiles.get(x).setConversionType("CC-PUB2DOC");
                    selectedFiles.get(x).setLocalConversionType("CC-PUB2DOC");
                }

                // the conversion starts once the upgrade has been bought
                showNewPurchaseDialog();
                // Set after the purchase dialog opens; the purchase callback runs later, so it
                // still sees true.
                convertAfterUpgrade = true;
                infoDialog.dismiss();
                updateUI();

            }
        });

    }

    /**
     * Rate prompt offering the star dialog, a support mail or Not now; shown only while the stored
     * flag allows it.
     */
    public void showRateDialog() {

        if(settings.isShowRateAppDialog()) {

            final View rateLayout = LayoutInflater.from(this).inflate(R.layout.rate_us_layout2, null);

            LinearLayout rateAble2docLayout = rateLayout.findViewById(R.id.rate_able2doc);
            LinearLayout contactSupportLayout = rateLayout.findViewById(R.id.contact_support_rate_dialog);
            LinearLayout notNowLayout = rateLayout.findViewById(R.id.not_now);

            // Stored in conversionDialog so conversionDoneReceiver can see that a prompt is
            // already showing.
            conversionDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(rateLayout).show();

            rateAble2docLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The star dialog opens before this prompt closes, so the two do not overlap
                    // on the field.
                    showReviewDialog();

                    conversionDialog.dismiss();
                }
            });

            contactSupportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("mobile.support@app.example")));

                    Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"mobile.support@app.example"});

                    // Same tier punctuation as the contact menu item, except the middle case
                    // checks isUserSubscribed rather than hasUserSubscription.
                    if(settings.isAllConversionsPurchase()) {
                        Email.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name)
                                + " on Android...");
                    } else if(settings.isUserSubscribed()) {
                        Email.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name)
                                + " on Android.");
                    } else {
                        Email.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name)
                                + " on Android");
                    }

                    Intent chooser = Intent.createChooser(
                            Email, getString(R.string.contact_us_via));

                    // The chooser is started only if something can handle it; either way the
                    // prompt closes.
                    boolean isIntentSafe = getPackageManager().queryIntentActivities(chooser, 0).size() > 0;

                    if (isIntentSafe) {
                        startActivity(chooser);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    conversionDialog.dismiss();
                }
            });

            notNowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    conversionDialog.dismiss();
                }
            });
        }
    }

    /**
     * Generic convert-to-PDF dialog for other supported inputs, labelled from the first selected
     * file; selectedFiles must not be empty because index 0 is read immediately.
     */
    public void show2PdfDialog(){

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_2pdf, null);

        LinearLayout word = conversionTypeView.findViewById(R.id.word_conversion);

        ImageView inputIcon = conversionTypeView.findViewById(R.id.input_conversion_icon);
        ImageView checkIcon = conversionTypeView.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView lockIcon = conversionTypeView.findViewById(R.id.conversion_lock_icon_2pdf);

        TextView price = conversionTypeView.findViewById(R.id.conversion_price_text_2pdf);
        TextView inputText = conversionTypeView.findViewById(R.id.conversion_type_text);
        TextView typeText = conversionTypeView.findViewById(R.id.conversion_type_subtitle);

        // The icon and label come from the first file, which stands for the whole list since all
        // files share one extension.
        inputIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), ConversionUtils.getFileTypeLabelRes(selectedFiles.get(0))));
        inputText.setText(ConversionUtils.getConversionLabel(selectedFiles.get(0), this));

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        final AlertDialog d = builder.create();
        d.show();

        // Shown as unlocked: check mark visible, lock and price hidden.
        checkIcon.setVisibility(View.VISIBLE);
        lockIcon.setVisibility(View.GONE);
        price.setVisibility(View.GONE);
        typeText.setText(getString(R.string.unlocked_conversion));

        word.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("2PDF");
                    // The local type is derived from the first file and applied to every entry.
                    selectedFiles.get(x).setLocalConversionType(ConversionUtils.getConversionType(selectedFiles.get(0)));
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });
    }

    /**
     * XPS input with four targets: PDF, Word, Excel and PowerPoint, each stamping the same code on
     * both type fields.
     */
    public void showXpsDialog() {

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_xps, null);

        LinearLayout xpsToPdfConversion = conversionTypeView.findViewById(R.id.xps_to_pdf_conversion);
        LinearLayout xpsToWordConversion = conversionTypeView.findViewById(R.id.xps_to_word_conversion);
        LinearLayout xpsToExcelConversion = conversionTypeView.findViewById(R.id.xps_to_excel_conversion);
        LinearLayout xpsToPowerpoint = conversionTypeView.findViewById(R.id.xps_to_powerpoint_conversion);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        final AlertDialog d = builder.create();
        d.show();

        // Same stamp, start, dismiss and refresh sequence as the PDF dialog.
        xpsToPdfConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("XPS2PDF");
                    selectedFiles.get(x).setLocalConversionType("XPS2PDF");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });

        xpsToWordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("XPS2DOC");
                    selectedFiles.get(x).setLocalConversionType("XPS2DOC");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });

        xpsToExcelConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("XPS2XLS");
                    selectedFiles.get(x).setLocalConversionType("XPS2XLS");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });

        xpsToPowerpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("XPS2PPT");
                    selectedFiles.get(x).setLocalConversionType("XPS2PPT");
                }
                startConversion();
                d.dismiss();
                updateUI();
            }
        });
    }

    /**
     * Starts converting selectedFiles after checking network, a non-empty list, and that the first
     * entry has a local type and an extension. Either the files are queued for upload, or, for
     * images not yet PDFs, a local PDF job is scheduled.
     */
    public void startConversion() {

        // Without a network the user sees a toast and nothing is queued.
        if(ConversionUtils.isNetworkAvailable(getApplicationContext())) {

            if (selectedFiles != null && selectedFiles.size() > 0) {

                // Only the first entry is checked; the rest are assumed to match since selection
                // rejects mixed types.
                if(selectedFiles.get(0).getLocalConversionType() != null && selectedFiles.get(0).getExtension() != null) {

                    // These flags drive the free-user gate: in process and not canceled blocks new
                    // files until a cancel or completion changes them.
                    settings.setFileCanceled(false);
                    settings.setFileInProcess(true);

                    // images that are not PDFs yet are turned into a PDF locally first
                    if(!selectedFiles.get(0).getLocalConversionType().equals("IMAGE_TO_PDF") && !selectedFiles.get(0).getLocalConversionType().equals("IMAGE_TO_WORD")
                            || selectedFiles.get(0).getExtension().equals("pdf")) {

                        // Operator precedence reads the condition as (not IMAGE_TO_PDF and not
                        // IMAGE_TO_WORD) or extension pdf. Example: IMAGE_TO_PDF with jpg is
                        // false, so a local PDF job runs; PDF2DOC with pdf is true, so the files
                        // are uploaded.
                        for(int x = 0; x < selectedFiles.size(); x++) {

                            // Each file goes into the visible list and the pending list, in memory
                            // and in settings, before the upload worker is queued.
                            TransferState.getInstance(this).getFiles().add(selectedFiles.get(x));
                            TransferState.getInstance(this).getPendingFiles().add(selectedFiles.get(x));

                            // Written to settings as well, because updateUI reloads the lists from
                            // there.
                            settings.addFile(selectedFiles.get(x));
                            settings.addUploading(selectedFiles.get(x));
                        }

                        // One upload job is queued for the whole batch after every file has been
                        // added.
                        ConversionPollJob.enqueueUpload();

                    } else {

                        // Fixed settings: quality 1 (medium) and page size 2, the same codes the
                        // PDF settings dialog uses.
                        PDFCreationJob.scheduleJob(this, 1, 2, 1);
                    }

                    // The empty view is hidden right away, before updateUI recomputes visibility
                    // from the reloaded list.
                    emptyView.setVisibility(View.GONE);

                    // Rebuilds the list from settings so the new jobs appear.
                    updateUI();

                } else {
                    Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the in-memory state from settings and the list view from that state. Every call
     * makes a new adapter, so the view is fully redrawn each time.
     */
    public void updateUI() {

        Crashlytics.log("MainActivity updateUI()");

        // The result is discarded; the call below reads the queue again.
        settings.getFilesInQueue();

        // Files, pending uploads, processing and downloading lists are all replaced from settings,
        // so in-memory edits not saved are dropped.
        TransferState.getInstance(this).setFiles(settings.getFilesInQueue());
        TransferState.getInstance(this).setPendingFiles(settings.getUploadingFiles());
        TransferState.getInstance(this).onQueueChanged(settings.getProcessingFiles());
        TransferState.getInstance(this).onFilesLoaded(settings.getDownloadingFiles());

        // false sorts by name and true by date, matching how the sort dialog stores its choice.
        if (!sortByDate) {
            ArrayList<ConversionJob> files = TransferState.getInstance(this).getFiles();
            ConversionUtils.sortByName(files);
        } else {
            ArrayList<ConversionJob> files = TransferState.getInstance(this).getFiles();
            ConversionUtils.sortByDate(files);
        }

        // The adapter receives the activity so rows can open the context menu and other dialogs.
        ConversionOptions conversionAdapter = new ConversionOptions(MainActivity.this,
                TransferState.getInstance(MainActivity.this).getFiles(), MainActivity.this);
        recyclerView.setAdapter(conversionAdapter);

        // With no jobs the empty view returns at full opacity and its button opens the menu.
        if (TransferState.getInstance(this).getFiles() == null
                || TransferState.getInstance(this).getFiles().size() == 0) {

            emptyView.setVisibility(View.VISIBLE);
            emptyView.setAlpha(1f);

            addFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });

            // Pack owners also see the info container, which links to the supported conversions
            // screen.
            if (settings.isAllConversionsPurchase()) {
                containerLayout.setVisibility(View.VISIBLE);

                containerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                    }
                });
            } else {
                containerLayout.setVisibility(View.GONE);
            }

        } else {

            // With jobs present the empty-state listeners are removed so hidden views do not
            // react.
            emptyView.setVisibility(View.GONE);
            addFileButton.setOnClickListener(null);
            containerLayout.setOnClickListener(null);
        }

    }

    /**
     * True while the pop-up menu is open; hideMenu acts only when it is set.
     */
    private boolean menuShown;

    /**
     * Imports every file in the conversion storage directory into settings, guessing the
     * conversion type from the name, then reloads the list from settings.
     */
    public void checkFilesInDirectory() {
        Crashlytics.log("MainActivity checkFilesInDirectory()");

        // May return null when storage is unavailable, in which case nothing is imported.
        File storageDirectory = ConversionManager.getStorageDirectory(this);
        if (storageDirectory != null) {
            // listFiles returns null if the directory cannot be read; that case is skipped.
            File[] storageDirectoryFiles = storageDirectory.listFiles();
            if (storageDirectoryFiles != null) {
                // Map each file's extension to the conversion type it came from
                for (int i = 0; i < storageDirectoryFiles.length; i++) {
                    // Stays null for names matching none of the checks and is passed on as null.
                    String pRO = null;

                    // The checks are separate substring tests, so a later match overwrites an
                    // earlier one. Only all-lower or all-upper cases match, so ".Pdf" leaves pRO
                    // null.
                    if (storageDirectoryFiles[i].getName().contains(".zip") || storageDirectoryFiles[i].getName().contains(".zip".toUpperCase())) {
                        pRO = "ZIP";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".pdf") || storageDirectoryFiles[i].getName().contains(".pdf".toUpperCase())) {
                        pRO = "2PDF";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".jpg") || storageDirectoryFiles[i].getName().contains(".jpg".toUpperCase())) {
                        pRO = "PDF2JPEG";
                    }
                    // A ".docx" name also contains ".doc", so both tests match and both give
                    // PDF2DOC.
                    if (storageDirectoryFiles[i].getName().contains(".docx") || storageDirectoryFiles[i].getName().contains(".docx".toUpperCase())) {
                        pRO = "PDF2DOC";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".doc") || storageDirectoryFiles[i].getName().contains(".doc".toUpperCase())) {
                        pRO = "PDF2DOC";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".xlsx") || storageDirectoryFiles[i].getName().contains(".xlsx".toUpperCase())) {
                        pRO = "PDF2XLS";
                    }
                    // ".xlsx" contains ".xls" and ".pptx" contains ".ppt", so the shorter test
                    // fires as well but yields the same type.
                    if (storageDirectoryFiles[i].getName().contains(".xls") || storageDirectoryFiles[i].getName().contains(".xls".toUpperCase())) {
                        pRO = "PDF2XLS";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".pptx") || storageDirectoryFiles[i].getName().contains(".pptx".toUpperCase())) {
                        pRO = "PDF2PPTX";
                    }
                    // Example: "a.pdf.jpg" matches ".pdf" and then ".jpg", so it is recorded as
                    // PDF2JPEG.
                    if (storageDirectoryFiles[i].getName().contains(".ppt") || storageDirectoryFiles[i].getName().contains(".ppt".toUpperCase())) {
                        pRO = "PDF2PPTX";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".dwg") || storageDirectoryFiles[i].getName().contains(".dwg".toUpperCase())) {
                        pRO = "PDF2DWG";
                    }

                    // Every file is added, including ones whose type stayed null.
                    settings.addFileFromDisk(storageDirectoryFiles[i], pRO);
                }
            }
            // The in-memory list is refreshed from settings after the whole directory has been
            // added.
            TransferState.getInstance(this).setFiles(settings.getFilesInQueue());
        }
    }


    /**
     * Closes the menu at once, with no animation, and resets the flags so the next showMenu opens
     * it.
     */
    public void hideMenu() {
        if (menuShown) {
            // scanDocFabLayout is left visible; only its button and label are hidden.
            cloudFilesFab.setVisibility(View.GONE);
            deviceFilesFab.setVisibility(View.GONE);
            deviceFilesLabel.setVisibility(View.GONE);
            cloudLabel.setVisibility(View.GONE);
            scanDocFab.setVisibility(View.GONE);
            scanDocText.setVisibility(View.GONE);

            // Resetting busy keeps showMenu's toggle in step with the menu's real state.
            busy = false;
            menuShown = false;

            // A 1 ms rotation back to 0 resets the add icon almost instantly.
            ObjectAnimator colorFade22 = ObjectAnimator.ofFloat(iconView, "rotation", 135, 0);
            colorFade22.setDuration(1);
            colorFade22.start();

            // With an empty list the empty view returns at full opacity, and tapping it only
            // closes the menu.
            if (TransferState.getInstance(this).getFiles() == null
                    || TransferState.getInstance(this).getFiles().size() == 0) {

                emptyView.setVisibility(View.VISIBLE);
                emptyView.setAlpha(1F);

                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideMenu();
                    }
                });
            }
        }
    }

    /**
     * Opens or closes the menu with animation, depending on busy. Calls while an animation runs
     * are ignored, and busy flips at the end of each accepted call.
     */
    public void showMenu() {
        if (!animating) {

            // busy false means the menu is closed, so this branch opens it.
            if (!busy) {

                // animating blocks further calls until the delayed runnable clears it.
                animating = true;
                menuShown = true;

                // The add icon turns from 0 to 135 degrees over 150 ms.
                ObjectAnimator colorFade = ObjectAnimator.ofFloat(iconView, "rotation", 0, 135);
                colorFade.setDuration(150);

                colorFade.start();

                // The empty view is dimmed to a quarter opacity behind the open menu.
                emptyView.setAlpha(0.25F);

                cloudFilesFab.setVisibility(View.VISIBLE);
                deviceFilesFab.setVisibility(View.VISIBLE);
                deviceFilesLabel.setVisibility(View.VISIBLE);
                cloudLabel.setVisibility(View.VISIBLE);

                // The scan button exists only when OpenCV loaded.
                if (openCvLoaded) {
                    scanDocFab.setVisibility(View.VISIBLE);
                    scanDocText.setVisibility(View.VISIBLE);
                    scanDocFabLayout.setVisibility(View.VISIBLE);
                }

                // Listeners are attached on each open and cleared when the menu closes.
                cloudFilesFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);


                        // Premium access allows picking several files; results return through code
                        // 101.
                        if (ConversionUtils.hasPremiumAccess(MainActivity.this)) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        if (settings.isAllConversionsPurchase()) {
                            intent.setType("*/*");
                        } else {
                            intent.setType("*/*");
                        }

                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                        boolean isIntentSafe = list.size() > 0;
                        if (isIntentSafe) {
                            // Starting the picker only after the query means no crash when no
                            // picker app is installed.
                            startActivityForResult(intent, 101);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                        }

                        Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                .putCustomAttribute("Doc input", "Cloud files"));
                        Bundle params = ConversionUtils.buildBundle("Document_input", "Cloud files", null, null);
                        firebaseAnalytics.logEvent("A_Use_Cases", params);
                    }
                });

                if (openCvLoaded) {
                    scanDocFab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            // The scanner needs the camera; without permission an explanation
                            // dialog requests it with code 206, whose grant opens the scanner.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                    View permissionLayout = inflater.inflate(R.layout.camera_dialog_info, null);

                                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                                            .setView(permissionLayout)
                                            .setPositiveButton(getString(R.string.ok_i_understand), null)
                                            .create();

                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);

                                    dialog.show();
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.CAMERA},
                                                    206
                                            );
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    // Permission already granted: open the scanner directly and
                                    // log the input source.
                                    Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
                                    startActivity(intent);

                                    Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                            .putCustomAttribute("Doc input", "Scanner"));
                                    Bundle params = ConversionUtils.buildBundle("Document_input", "Scanner", null, null);
                                    firebaseAnalytics.logEvent("A_Use_Cases", params);
                                }
                            } else {
                                Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
                                startActivity(intent);

                                Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                        .putCustomAttribute("Doc input", "Scanner"));
                                Bundle params = ConversionUtils.buildBundle("Document_input", "Scanner", null, null);
                                firebaseAnalytics.logEvent("A_Use_Cases", params);
                            }
                        }
                    });
                }

                deviceFilesFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pack owners get the system picker limited to local files; others get the
                        // in-app chooser, and only that path logs the device-files input.
                        if (settings.isAllConversionsPurchase()) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Local-only keeps cloud providers out of this picker; the cloud
                            // button offers them instead.
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                            if (ConversionUtils.hasPremiumAccess(MainActivity.this)) {
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }

                            if (settings.isAllConversionsPurchase()) {
                                intent.setType("*/*");
                            } else {
                                intent.setType("*/*");
                            }

                            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                            boolean isIntentSafe = list.size() > 0;
                            if (isIntentSafe) {
                                startActivityForResult(intent, 101);
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The chooser returns through code 104, handled by reading
                            // selectedFiles.
                            Intent fileChooserIntent = new Intent(MainActivity.this, FileChooserListActivity.class);
                            startActivityForResult(fileChooserIntent, 104);

                            Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                    .putCustomAttribute("Doc input", "Device files"));
                            Bundle params = ConversionUtils.buildBundle("Document_input", "Device files", null, null);
                            firebaseAnalytics.logEvent("A_Use_Cases", params);

                        }

                    }
                });

                // Animation plan for opening: collapse every item instantly, then scale them to
                // full size in turn.
                PropertyValuesHolder pvhX;
                PropertyValuesHolder pvhY;
                ObjectAnimator scaleUp;
                ObjectAnimator scaleUp2;
                ObjectAnimator scaleUp3;
                ObjectAnimator scaleUp4;
                ObjectAnimator scaleUp5;

                // Collapse the menu items instantly before scaling them in
                pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, (float) 0);
                pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, (float) 0);

                // Zero-duration animations set scale 0 before the items are drawn, so they grow
                // from nothing.
                scaleUp = ObjectAnimator.ofPropertyValuesHolder(deviceFilesFab, pvhX, pvhY);
                scaleUp.setDuration(0);
                scaleUp.setStartDelay(0);
                scaleUp.start();

                scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(deviceFilesLabel, pvhX, pvhY);
                scaleUp2.setDuration(0);
                scaleUp2.setStartDelay(0);
                scaleUp2.start();

                scaleUp3 = ObjectAnimator.ofPropertyValuesHolder(cloudFilesFab, pvhX, pvhY);
                scaleUp3.setDuration(0);
                scaleUp3.setStartDelay(0);
                scaleUp3.start();

                scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(cloudLabel, pvhX, pvhY);
                scaleUp4.setDuration(0);
                scaleUp4.setStartDelay(0);
                scaleUp4.start();

                // scaleUp4 is reused for the scan button once the cloud label's animation has
                // started.
                if (openCvLoaded) {
                    scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(scanDocFab, pvhX, pvhY);
                    scaleUp4.setDuration(0);
                    scaleUp4.setStartDelay(0);
                    scaleUp4.start();

                    scaleUp5 = ObjectAnimator.ofPropertyValuesHolder(scanDocText, pvhX, pvhY);
                    scaleUp5.setDuration(0);
                    scaleUp5.setStartDelay(0);
                    scaleUp5.start();
                }

                // Target scale 1. Cloud items start at 80 ms, device items at 140 ms and scan
                // items at 200 ms, each lasting 200 ms, so the last finishes at 400 ms with OpenCV
                // and 340 ms without.
                pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, (float) 1);
                pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, (float) 1);

                scaleUp3 = ObjectAnimator.ofPropertyValuesHolder(cloudFilesFab, pvhX, pvhY);
                scaleUp3.setDuration(200);
                scaleUp3.setStartDelay(80);
                scaleUp3.start();

                scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(cloudLabel, pvhX, pvhY);
                scaleUp4.setDuration(200);
                scaleUp4.setStartDelay(80);
                scaleUp4.start();

                scaleUp = ObjectAnimator.ofPropertyValuesHolder(deviceFilesFab, pvhX, pvhY);
                scaleUp.setDuration(200);
                scaleUp.setStartDelay(140);
                scaleUp.start();

                scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(deviceFilesLabel, pvhX, pvhY);
                scaleUp2.setDuration(200);
                scaleUp2.setStartDelay(140);
                scaleUp2.start();

                if (openCvLoaded) {
                    scaleUp = ObjectAnimator.ofPropertyValuesHolder(scanDocFab, pvhX, pvhY);
                    scaleUp.setDuration(200);
                    scaleUp.setStartDelay(200);
                    scaleUp.start();

                    scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(scanDocText, pvhX, pvhY);
                    scaleUp2.setDuration(200);
                    scaleUp2.setStartDelay(200);
                    scaleUp2.start();
                }

                // Clears animating once the animations should be done, letting the next tap
                // through.
                Handler doneHandler = new Handler(getMainLooper());
                Runnable doneRunnable = new Runnable() {
                    public void run() {
                        animating = false;
                    }
                };

                // Delays: 440 ms with OpenCV and the pack, 380 ms with only one of them, 320 ms
                // with neither; each is at least as long as the animations above.
                if (openCvLoaded) {
                    if (settings.isAllConversionsPurchase()) {
                        doneHandler.postDelayed(doneRunnable, 440);
                    } else {
                        doneHandler.postDelayed(doneRunnable, 380);
                    }
                } else {
                    if (settings.isAllConversionsPurchase()) {
                        doneHandler.postDelayed(doneRunnable, 380);
                    } else {
                        doneHandler.postDelayed(doneRunnable, 320);
                    }
                }
            } else {
                // Closing path: the icon turns back from 135 to 0 degrees over 150 ms.
                ObjectAnimator colorFade = ObjectAnimator.ofFloat(iconView, "rotation", 135, 0);
                colorFade.setDuration(150);
                colorFade.start();

                // Blocks further calls until the closing runnable clears it.
                animating = true;

                PropertyValuesHolder pvhX;
                PropertyValuesHolder pvhY;
                ObjectAnimator scaleUp;
                ObjectAnimator scaleUp2;
                ObjectAnimator scaleUp3;
                ObjectAnimator scaleUp4;
                ObjectAnimator scaleUp5;

                // Items shrink to scale 0 in reverse order: with OpenCV scan at 60 ms, device at
                // 120 ms and cloud at 180 ms; without it device at 60 ms and cloud at 120 ms, each
                // over 200 ms.
                pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, (float) 0);
                pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, (float) 0);

                if (openCvLoaded) {
                    scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(scanDocFab, pvhX, pvhY);
                    scaleUp4.setDuration(200);
                    scaleUp4.setStartDelay(60);
                    scaleUp4.start();

                    scaleUp5 = ObjectAnimator.ofPropertyValuesHolder(scanDocText, pvhX, pvhY);
                    scaleUp5.setDuration(200);
                    scaleUp5.setStartDelay(60);
                    scaleUp5.start();

                    scaleUp = ObjectAnimator.ofPropertyValuesHolder(deviceFilesFab, pvhX, pvhY);
                    scaleUp.setDuration(200);
                    scaleUp.setStartDelay(120);
                    scaleUp.start();

                    scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(deviceFilesLabel, pvhX, pvhY);
                    scaleUp2.setDuration(200);
                    scaleUp2.setStartDelay(120);
                    scaleUp2.start();

                    scaleUp3 = ObjectAnimator.ofPropertyValuesHolder(cloudFilesFab, pvhX, pvhY);
                    scaleUp3.setDuration(200);
                    scaleUp3.setStartDelay(180);
                    scaleUp3.start();

                    scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(cloudLabel, pvhX, pvhY);
                    scaleUp4.setDuration(200);
                    scaleUp4.setStartDelay(180);
                    scaleUp4.start();
                } else {
                    scaleUp = ObjectAnimator.ofPropertyValuesHolder(deviceFilesFab, pvhX, pvhY);
                    scaleUp.setDuration(200);
                    scaleUp.setStartDelay(60);
                    scaleUp.start();

                    scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(deviceFilesLabel, pvhX, pvhY);
                    scaleUp2.setDuration(200);
                    scaleUp2.setStartDelay(60);
                    scaleUp2.start();

                    scaleUp3 = ObjectAnimator.ofPropertyValuesHolder(cloudFilesFab, pvhX, pvhY);
                    scaleUp3.setDuration(200);
                    scaleUp3.setStartDelay(120);
                    scaleUp3.start();

                    scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(cloudLabel, pvhX, pvhY);
                    scaleUp4.setDuration(200);
                    scaleUp4.setStartDelay(120);
                    scaleUp4.start();
                }

                // After the close animation finishes, listeners are removed, the items hidden and
                // the empty state restored.
                Handler doneHandler = new Handler(getMainLooper());
                Runnable doneRunnable = new Runnable() {
                    public void run() {
                        // Clearing listeners keeps taps on the collapsed items from opening
                        // pickers.
                        deviceFilesFab.setOnClickListener(null);
                        cloudFilesFab.setOnClickListener(null);
                        scanDocText.setOnClickListener(null);

                        deviceFilesFab.setVisibility(View.GONE);
                        cloudFilesFab.setVisibility(View.GONE);
                        scanDocFab.setVisibility(View.GONE);
                        // menuShown is cleared here rather than at the start, so hideMenu still
                        // treats the menu as open while it is closing.
                        animating = false;
                        menuShown = false;

                        // The same empty-state setup as updateUI, rebuilt because opening the menu
                        // dimmed the empty view.
                        if (TransferState.getInstance(MainActivity.this).getFiles() == null
                                || TransferState.getInstance(MainActivity.this).getFiles().size() == 0) {

                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setAlpha(1F);

                            emptyView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideMenu();
                                }
                            });

                            addFileButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showMenu();
                                }
                            });

                            if (settings.isAllConversionsPurchase()) {
                                containerLayout.setVisibility(View.VISIBLE);
                                containerLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                                    }
                                });
                            } else {
                                containerLayout.setVisibility(View.GONE);
                            }


                        } else {
                            emptyView.setVisibility(View.GONE);
                            addFileButton.setOnClickListener(null);
                            containerLayout.setOnClickListener(null);
                        }
                    }
                };

                // Same delay table as opening, ordered by pack first; each delay is longer than
                // the last close animation, 380 ms with OpenCV and 320 ms without.
                if (settings.isAllConversionsPurchase()) {
                    if (openCvLoaded) {
                        doneHandler.postDelayed(doneRunnable, 440);
                    } else {
                        doneHandler.postDelayed(doneRunnable, 380);
                    }
                } else {
                    if (openCvLoaded) {
                        doneHandler.postDelayed(doneRunnable, 380);
                    } else {
                        doneHandler.postDelayed(doneRunnable, 320);
                    }
                }
            }
            // Flips after either branch, so an open is followed by a close on the next accepted
            // call.
            busy = !busy;
        }
    }

    /**
     * Records that a finished file was opened; RestorePurchasesTask reads this to offer the pack
     * once.
     */
    public void refreshDocuments() {
        settings.setFileOpened(true);
    }

    /**
     * Pack purchase dialog. The price shows when known, otherwise a shopping icon; the banner
     * starts the purchase flow and Dismiss reports a declined offer.
     */
    public void showNewPurchaseDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.new_in_app_purchase_dialog, null);

        ImageView shopping = promptView.findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        CardView marketingBanner = promptView.findViewById(R.id.all_conversinos_pack_offer);
        TextView textView = promptView.findViewById(R.id.all_conversinos_pack_offer_price);


        // The price string is set by RestorePurchasesTask; it is null until that task has read the
        // product.
        if (TransferState.getInstance(this).getAllConversionsPrice() != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(TransferState.getInstance(this).getAllConversionsPrice());
        } else {
            shopping.setVisibility(View.VISIBLE);
        }


        // Uses the shared dialog field, which the Dismiss handler reads when it is tapped.
        dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(promptView)
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        /* Send analytics event */
                        ConversionManager conversionManager = new ConversionManager(MainActivity.this);
                        // The count sent is the number of product ids in fileNames, not the number
                        // of selected files.
                        String number = String.valueOf(fileNames.size());
                        conversionManager.sendEvent("PublishertoPDF", settings.getInstanceId(), settings.getAppVersion(),
                                settings.getOsVersion(), "extension", settings.getOfferType(),
                                "popUpDialog", number, "0", settings.getCountryCode(),settings.getLanguage(),settings.getUserDeviceModel());
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();

        marketingBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Purchases start only after billing setup is done; otherwise setup is retried
                    // and the user sees a toast.
                    if (billingHelper != null && billingHelper.setupDone) {


                        // Request code 203 brings the result back through onActivityResult to the
                        // helper, which calls allConversionsPurchaseListener.
                        billingHelper.launchPurchaseFlow(MainActivity.this, allConversionsPackProduct.getSku(), 203, allConversionsPurchaseListener, null);

                        Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                .putCustomAttribute("Purchase", "Free dialog"));

                    } else {
                        // Restarting setup here makes a later tap work once setup succeeds.
                        if (billingHelper != null) {
                            billingHelper.startSetup(purchaseListener);
                        }
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();


                    }

                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }

                // Closes the dialog whether or not the flow started.
                dialog.dismiss();

                // infoDialog exists only when this dialog was opened from it, not after a restore.
                if (infoDialog != null) {
                    infoDialog.dismiss();
                }

            }
        });
    }

    /**
     * Purchase options are currently just the free-conversion dialog.
     */
    public void showPurchaseOptions() {
        showFreeConversionDialog();
    }

    /**
     * Lifetime purchase or free conversion. Buying launches the lifetime flow with code 202; the
     * free option reports a declined offer and converts at once.
     */
    public void showFreeConversionDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.free_conversion_layout3, null);

        LinearLayout purchase = promptView.findViewById(R.id.dialog_purchase);
        TextView textView = promptView.findViewById(R.id.dialog_purchase_price);
        LinearLayout freeConversion = promptView.findViewById(R.id.dialog_free_conversion);

        // The price is shown only once RestorePurchasesTask has set it; otherwise the layout's
        // text stays.
        if (TransferState.getInstance(this).getPdfToWordPrice() != null) {
            textView.setText(TransferState.getInstance(this).getPdfToWordPrice());
        }

        // Stored in the shared field; both actions dismiss through it.
        dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(promptView)
                .create();

        // A transparent window background lets the layout draw its own shape.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();


        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Same readiness check as the pack dialog: launch only after setup, otherwise
                    // retry setup and show a toast.
                    if (billingHelper != null && billingHelper.setupDone) {
                        // The lifetime flow's result is handled by lifetimeConsumeListener, which
                        // converts once the purchase succeeds.
                        billingHelper.launchPurchaseFlow(MainActivity.this, iapManager.getSku(), 202, lifetimeConsumeListener, null);

                        Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                .putCustomAttribute("Purchase", "Free dialog"));

                    } else {
                        if (billingHelper != null) {
                            billingHelper.startSetup(purchaseListener);
                        }
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });


        // The free path reports the offer as not taken and then converts the already-stamped
        // files.
        freeConversion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                /* Send analytics event */
                ConversionManager conversionManager = new ConversionManager(MainActivity.this);
                // As in the pack dialog, the count sent is the size of fileNames.
                String number = String.valueOf(fileNames.size());
                conversionManager.sendEvent("PublishertoPDF", settings.getInstanceId(), settings.getAppVersion(),
                        settings.getOsVersion(), "lifetime", settings.getOfferType(),
                        "popUpDialog", number, "0", settings.getCountryCode(),settings.getLanguage(),settings.getUserDeviceModel());

                startConversion();
                dialog.dismiss();

            }
        });

    }

    // Opens the dialog that matches the extension of the selected files
    public void openByExtension(String ext) {

        // Pack owners choose by extension; subscribers without the pack always get the Publisher
        // offer dialog; free users get Publisher-to-PDF stamped on every file before purchase
        // options.
        if (settings.isAllConversionsPurchase()) {


            // Image extensions are compared in lower case, so "JPG" matches; "giff" is accepted
            // alongside "gif".
            if (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") ||
                    ext.toLowerCase().equals("gif") || ext.toLowerCase().equals("giff")) {

                showImageConversionDialog();

            } else if (ext.equals("pdf") || ext.equals("pdf".toUpperCase())) {
                // PDF matches only "pdf" or "PDF"; a mixed case like "Pdf" falls to the final
                // branch, where isSupportedExtension lower-cases it and the generic PDF dialog
                // opens.
                showConversionTypeDialog();

            } else if (ext.equals("pub") || ext.equals("pub".toUpperCase())) {
                showPubConversionDialog();
            }

            else if (ext.equals("xps") || ext.equals("xps".toUpperCase())) {
                showXpsDialog();
            } else {

                // Unsupported extensions open no dialog at all, so nothing happens.
                if (isSupportedExtension(ext, false)) {
                    show2PdfDialog();
                }
            }
        } else if (settings.hasUserSubscription()) {

            // Subscribers without the pack see this dialog whatever the extension.
            showPubBeOfferDialog();

        } else {

            // Free users' files are all treated as Publisher files converted to PDF.
            for (int i = 0; i < selectedFiles.size(); i++) {
                selectedFiles.get(i).setConversionType("2PDF");
                selectedFiles.get(i).setLocalConversionType("PUB2PDF");
            }


            // Converts at once for subscribers; otherwise the purchase options appear, whose free
            // choice also converts.
            if (settings.hasUserSubscription()) {
                startConversion();
            } else {
                showPurchaseOptions();
            }
        }
    }

    /**
     * Fills selectedFiles from a picker or share intent and routes by extension. Lists over 100
     * files, unreadable files and mixed types are refused with a toast.
     */
    public void handleIncomingIntent(Intent intent) {
        // Cleared even when the intent is null, so a null intent leaves an empty selection.
        selectedFiles.clear();
        if (intent != null) {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                // Each clip item becomes a job; items that cannot be read are skipped after their
                // own toast.
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    Uri uri = clipData.getItemAt(index).getUri();
                    // A single item also updates the name fields and fileUri, which the image
                    // dialog needs for cropping.
                    if (clipData.getItemCount() == 1) {
                        resolveUriInfo(uri);
                        fileUri = uri;
                    }
                    // isUnlimited is false, so jpg needs the pack here.
                    ConversionJob conversionTask = createConversionTask(uri, false);
                    if (conversionTask != null) {
                        selectedFiles.add(conversionTask);
                    }
                    // Without the flag only the first shared file is taken
                    if (index == 0 && !isPaidUser) {
                        // For a free user the loop stops after the first item. Example: three
                        // shared files give one job, and fileUri points at the first.
                        fileUri = uri;
                        break;
                    }
                }
            } else {
                // Without clip data the single data URI is used; it may be null, which
                // createConversionTask reports with a toast.
                Uri data = intent.getData();
                fileUri = data;
                resolveUriInfo(data);
                ConversionJob conversionTask = createConversionTask(data, false);
                if (conversionTask != null) {
                    selectedFiles.add(conversionTask);
                }
            }
            // More than 100 jobs are refused outright.
            if (selectedFiles.size() > 100) {
                Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG)
                        .show();
            } else if (selectedFiles.size() <= 0 || selectedFiles.get(0).getExtension() == null) {
                // An empty list or a first job without an extension cannot be routed.
                Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG)
                        .show();
            } else {
                // The first job's extension is the reference for the whole list.
                String extension = selectedFiles.get(0).getExtension();
                // Starts at 1 because index 0 supplies the reference extension. The first mismatch
                // shows a toast and stops here, so mixed types are not converted.
                for (int index = 1; index < selectedFiles.size(); index++) {
                    if (!extension.equals(selectedFiles.get(index).getExtension())) {
                        Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }
                // Routing uses the shared extension only after every file has matched it.
                openByExtension(extension);
            }
        }
    }

    // Shows the context menu for a list item; the layout and its actions depend on the item's status.
    public void showContextMenu(final ConversionJob job, final int position) {

        // Closes the add menu before showing options for the tapped row.
        hideMenu();

        // States 1, 10, 2 and 3 offer only Cancel; the handler chooses what to cancel by the
        // stored state at the position, not by the job argument.
        if (job.getState() == 1 || job.getState() == 10 || job.getState() == 2
                || job.getState() == 3) {

            // One layout per state group; each group's listener edits the job at position in
            // TransferState's current list.
            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_cancel, null);
            View action_cancel = customLayoutView.findViewById(R.id.action_cancel);

            final AlertDialog cancelContextMenuDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(customLayoutView)
                    .create();

            cancelContextMenuDialog.show();

            action_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // States 1 and 10 cancel the upload: the job becomes state 8, is removed from
                    // stored uploads and the upload work is cancelled by tag.
                    if (TransferState.getInstance(MainActivity.this).getFiles().get(position).getState() == 1 || TransferState.getInstance(MainActivity.this).getFiles().get(position).getState() == 10) {
                        TransferState.getInstance(MainActivity.this).getFiles().get(position).setState(8);
                        // Removed from the stored uploading list so the upload worker does not
                        // pick it up again.
                        settings.removeUploading(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        // The canceled flag and zeroed progress are read from TransferState by
                        // other components.
                        TransferState.getInstance(MainActivity.this).setUploadCanceled(true);
                        TransferState.getInstance(MainActivity.this).setUploadProgress(0);
                        // Cancels every piece of work tagged "upload_worker", not just this job's.
                        WorkManager.getInstance().cancelAllWorkByTag("upload_worker");
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled","Uploading"));
                        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Cancelled"
                                ,"Uploading",null,null));
                        // Subscribers are also counted in the paid-conversion events.
                        if (settings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled","Uploading"));
                            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Cancelled"
                                    ,"Uploading",null,null));
                        }
                    } else if(TransferState.getInstance(MainActivity.this).getFiles().get(position).getState() == 3) {
                        // State 3 cancels the download: state 9 and the download work is cancelled
                        // by tag.
                        TransferState.getInstance(MainActivity.this).getFiles().get(position).setState(9);
                        TransferState.getInstance(MainActivity.this).setDownloadCanceled(true);
                        TransferState.getInstance(MainActivity.this).setDownloadProgress(0);
                        WorkManager.getInstance().cancelAllWorkByTag("download_worker");
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled","Downloading"));
                        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Cancelled"
                                ,"Downloading",null,null));
                        if (settings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled","Downloading"));
                            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Cancelled"
                                    ,"Downloading",null,null));
                        }
                    } else {
                        // State 2 becomes 7 without cancelling any worker.
                        TransferState.getInstance(MainActivity.this).getFiles().get(position).setState(7);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled","Converting"));
                        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Cancelled"
                                ,"Converting",null,null));
                        if (settings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled","Converting"));
                            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Cancelled"
                                    ,"Converting",null,null));
                        }
                    }

                    // Persists the new state and sets the canceled flag, which lifts the free-user
                    // gate.
                    settings.updateJob(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                    settings.setFileCanceled(true);

                    // Rebuilds the list to show the new state.
                    updateUI();
                    cancelContextMenuDialog.dismiss();
                }
            });
        }

        // States 6, 5 and 7 only offer Remove from list.
        if (job.getState() == 6 || job.getState() == 5 || job.getState() == 7) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_remove, null);
            View action_remove_from_list = customLayoutView.findViewById(R.id.action_remove_from_list);

            final AlertDialog removeContextMenuDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(customLayoutView)
                    .create();

            removeContextMenuDialog.show();

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check guards only an empty list; position is assumed valid for the
                    // current list.
                    if (TransferState.getInstance(MainActivity.this).getFiles().size() > 0) {
                        // Removed from settings first, then from memory; updateUI reloads from
                        // settings, so the settings removal is what lasts.
                        settings.removeFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    }
                    updateUI();
                    removeContextMenuDialog.dismiss();
                }
            });
        }

        // State 8, which an upload cancel leaves, offers Try again or Remove.
        if (job.getState() == 8) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            View action_remove_from_list = customLayoutView.findViewById(R.id.action_remove_from_list);
            View action_try_again = customLayoutView.findViewById(R.id.action_try_again);
            View action_try_again_ui = customLayoutView.findViewById(R.id.action_try_again_ui);

            final AlertDialog upFailedContextDialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(customLayoutView)
                    .create();

            upFailedContextDialog.show();

            // Retrying an upload creates a fresh copy with a new job id and restarts it through
            // startConversion.
            action_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A 300 ms spin around the icon's centre confirms the tap.
                    RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(300);
                    action_try_again_ui.startAnimation(rotateAnimation);

                    ConversionJob conversion = new ConversionJob();
                    // Copying keeps the old job object, and its stored records, usable for the
                    // removal calls below.
                    ConversionUtils.copyConversion(TransferState.getInstance(MainActivity.this).getFiles().get(position), conversion);

                    // State 1 with status RUNNING makes the copy look like a new upload.
                    conversion.setState(1);
                    conversion.setConversionStatus("RUNNING");
                    conversion.setStartTime(System.currentTimeMillis());
                    conversion.setStartTime(System.currentTimeMillis());

                    // A new id keeps the retry apart from the cancelled job.
                    String sessionID = ConversionUtils.generateUniqueName();
                    conversion.setJobId(sessionID);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)","List")
                            .putCustomAttribute("Try again (Status)","Upload failed"));
                    firebaseAnalytics.logEvent("A_UI_Actions", ConversionUtils.buildBundle("Try_again_UI","List",
                            "Try_again_Status","Upload failed"));

                    // startConversion reads selectedFiles, so the copy is placed there alone.
                    selectedFiles.clear();
                    selectedFiles.add(conversion);

                    // The old job's records are removed from settings by name and job, and from
                    // the uploading list, before the copy is added again.
                    settings.removeFileByNameAndJob(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                    settings.removeUploading(TransferState.getInstance(MainActivity.this).getFiles().get(position));

                    // startConversion runs 200 ms later on the main looper, after the dialog below
                    // has been dismissed.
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
                        settings.removeFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    }
                    updateUI();
                    upFailedContextDialog.dismiss();
                }
            });
        }

        // State 9, which a download cancel leaves, offers Try again or Remove.
        if (job.getState() == 9) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            View action_remove_from_list = customLayoutView.findViewById(R.id.action_remove_from_list);
            View action_try_again = customLayoutView.findViewById(R.id.action_try_again);
            View action_try_again_ui = customLayoutView.findViewById(R.id.action_try_again_ui);

            final AlertDialog downFailedContextDialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(customLayoutView)
                    .create();

            downFailedContextDialog.show();

            // A download retry keeps the job id and just resets the state; the download worker is
            // requeued 200 ms later.
            action_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(300);
                    action_try_again_ui.startAnimation(rotateAnimation);

                    // The copy carries the same id, so later progress broadcasts still find the
                    // row.
                    ConversionJob conversion = new ConversionJob();
                    ConversionUtils.copyConversion(TransferState.getInstance(MainActivity.this).getFiles().get(position), conversion);
                    // A download retry keeps the same remote session and only resets the status to
                    // 3. The state is told of the change before the download records are replaced,
                    // and addFile followed by addDownloading re-registers the copy in that order.
                    conversion.setState(3);
                    TransferState.getInstance(MainActivity.this).notifyFileChanged(conversion);
                    // The old job's stored records are removed before the copy is added back
                    // below.
                    settings.removeFileByNameAndJob(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                    settings.removeDownloading(TransferState.getInstance(MainActivity.this).getFiles().get(position));

                    settings.addFile(conversion);
                    settings.addDownloading(conversion);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)","List")
                            .putCustomAttribute("Try again (Status)","Download failed"));
                    firebaseAnalytics.logEvent("A_UI_Actions", ConversionUtils.buildBundle("Try_again_UI","List",
                            "Try_again_Status","Download failed"));

                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A new processor queues the download worker for the jobs in the
                            // downloading list.
                            downloadProcessor = new DownloadProcessor(MainActivity.this);
                            downloadProcessor.enqueueDownloadWorker();

                            updateUI();
                        }
                    }, 200);

                    downFailedContextDialog.dismiss();
                }
            });

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TransferState.getInstance(MainActivity.this).getFiles().size() > 0) {
                        settings.removeFile(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    }
                    updateUI();
                    downFailedContextDialog.dismiss();
                }
            });
        }

        // State 4, a finished conversion, gets the full menu: view, open, share, rename, remove,
        // delete and details.
        if (job.getState() == 4) {

            View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog, null);
            View action_view = customLayoutView.findViewById(R.id.action_view);
            View action_open = customLayoutView.findViewById(R.id.action_open);
            View action_share = customLayoutView.findViewById(R.id.action_share);
            View action_rename = customLayoutView.findViewById(R.id.action_rename);
            View action_remove_from_list = customLayoutView.findViewById(R.id.action_remove_from_list);
            View action_delete = customLayoutView.findViewById(R.id.action_delete);
            View action_details = customLayoutView.findViewById(R.id.action_details);

            // The in-app viewer is offered only for PDF output.
            if(job.getConversionType().equals("2PDF")) {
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
                    // The viewer receives the list position and reads the job from TransferState
                    // itself.
                    Intent intent = new Intent(MainActivity.this, PdfRenderActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                    contextMenuDialog.dismiss();
                }
            });

            action_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The converted file's path on disk.
                    File fileToOpen = new File(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFilePath());

                    // New-task and clear-top flags are set on the target intent before it is
                    // wrapped in a chooser.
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
                        // Before 7.0 a plain file URI is allowed.
                        Uri uri = Uri.fromFile(fileToOpen);
                        target.setDataAndType(uri, ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                        intent = Intent.createChooser(target, getString(R.string.open_file));
                    }

                    // The chooser is started only if some app can open the type.
                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                    boolean isIntentSafe = activities.size() > 0;

                    if (isIntentSafe) {
                        // Only subscribers mark a file as opened, which later triggers the
                        // one-time pack offer.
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

            // Shares the file through the system share sheet, using a FileProvider URI on Android
            // 7.0 and later.
            action_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri;
                    Intent intent;

                    File fileToOpen = new File(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFilePath());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // The authority here is built from the package name, while Open uses a
                        // fixed string.
                        uri = FileProvider.getUriForFile(
                                MainActivity.this,
                                getPackageName() + ".fileprovider",
                                fileToOpen);

                        String[] EMAIL = {" ", " "};

                        // ShareCompat builds an ACTION_SEND intent with the stream attached.
                        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(MainActivity.this)
                                .setEmailTo(EMAIL)
                                .setStream(uri);

                        intent = intentBuilder.getIntent();
                        intent.setType(ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                        intent.putExtra(Intent.EXTRA_EMAIL, " ");
                        // The read grant lets the receiving app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // Before 7.0 a plain send intent with a file URI is used.
                        intent = new Intent(Intent.ACTION_SEND);
                        uri = Uri.fromFile(fileToOpen);
                        intent.setType(ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }

                    // Both paths go through a chooser, started only when some app can take the
                    // intent.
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

            // Rename opens a second dialog; the menu closes first so only one is on screen.
            action_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contextMenuDialog.dismiss();

                    View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.rename_dialog, null);
                    final EditText editText = customLayoutView.findViewById(R.id.rename_edittext);

                    // The name is cut at its last dot, so it must contain one; with no dot
                    // lastIndexOf gives -1 and substring throws.
                    int separatorIndex = TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName()
                            .lastIndexOf('.');
                    final String fileName = TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName().substring(0, separatorIndex);

                    editText.setText(fileName);

                    // The OK button is rebound after show so a duplicate name keeps the dialog
                    // open.
                    final AlertDialog renameDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(customLayoutView)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();

                    renameDialog.show();

                    Button okButton = renameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Rejects a name that already exists unless it is unchanged; for
                            // example renaming "a" to "a" passes and simply closes the dialog.
                            if (ConversionUtils.hasExistingFile(editText.getText().toString(), TransferState.getInstance(MainActivity.this).getFiles().get(position), MainActivity.this) &&
                                    !fileName.equals(editText.getText().toString())) {
                                Toast.makeText(MainActivity.this, getString(R.string.filename_exists), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                if (!fileName.equals(editText.getText().toString())) {

                                    // A copy keeps the old path, which is needed for renaming on
                                    // disk after the job is changed.
                                    ConversionJob updated = new ConversionJob();

                                    String oldFileName = TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName();

                                    ConversionUtils.copyConversion(TransferState.getInstance(MainActivity.this).getFiles().get(position), updated);

                                    File oldFile = new File(updated.getFilePath());

                                    // The new name keeps the job's original extension, for example
                                    // "report" becomes "report.docx".
                                    TransferState.getInstance(MainActivity.this).getFiles().get(position).setFileName(editText.getText().toString() +
                                            ConversionManager.getFileExtension(TransferState.getInstance(MainActivity.this).getFiles().get(position)));
                                    File storageDirectory = ConversionManager.getStorageDirectory(MainActivity.this);

                                    if (storageDirectory != null) {
                                        // The renamed file stays in the storage directory.
                                        File newFile = new File(storageDirectory, TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName());

                                        TransferState.getInstance(MainActivity.this).getFiles().get(position).setFilePath(newFile.getPath());

                                        // A server URL of a single space selects the update keyed
                                        // on the old file name; other jobs are updated by job.
                                        if (TransferState.getInstance(MainActivity.this).getFiles().get(position).getServerUrl().equals(" ")) {
                                            settings.updateFileByName(TransferState.getInstance(MainActivity.this).getFiles().get(position), oldFileName);
                                        } else {
                                            settings.updateJob(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                                        }

                                        // The stored record is updated before the file is renamed
                                        // on disk.
                                        oldFile.renameTo(newFile);
                                        // Both paths are scanned so the media index adds the new
                                        // file and drops the old one.
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{newFile.getPath()},
                                                new String[]{ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position))}, null);
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{oldFile.getPath()},
                                                new String[]{ConversionManager.getMimeType(TransferState.getInstance(MainActivity.this).getFiles().get(position))}, null);

                                        // The refresh only happens when storage was available.
                                        updateUI();
                                    } else {
                                        Toast.makeText(MainActivity.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Closes whether or not the name changed.
                                renameDialog.dismiss();
                            }
                        }
                    });
                }
            });

            // Removes the finished job from the list while leaving the file on disk.
            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards only an empty list.
                    if (TransferState.getInstance(MainActivity.this).getFiles().size() > 0){
                        // Removing a finished item goes through removeFileByNameAndJob, the same
                        // call delete uses, while failed and in-progress items use removeFile.
                        settings.removeFileByNameAndJob(TransferState.getInstance(MainActivity.this).getFiles().get(position));
                        TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    }
                    updateUI();
                    contextMenuDialog.dismiss();
                }
            });

            // Delete is undoable: the list entry goes at once, the file is deleted when the
            // snackbar closes, and Undo restores the list.
            action_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A full copy of the list is kept so Undo can put the previous order back.
                    final ArrayList<ConversionJob> backup = ConversionUtils.copyConversions(TransferState.getInstance(MainActivity.this).getFiles());
                    final ConversionJob conversion = new ConversionJob();

                    ConversionUtils.copyConversion(TransferState.getInstance(MainActivity.this).getFiles().get(position), conversion);

                    // Removed from memory and settings before updateUI, which would otherwise
                    // reload it.
                    TransferState.getInstance(MainActivity.this).getFiles().remove(position);
                    // The list entry disappears at once, but the file itself is deleted only when
                    // the snackbar dismisses without undo. Undo therefore needs to restore only
                    // the list and call settings.addFile.
                    settings.removeFileByNameAndJob(conversion);
                    updateUI();

                    Snackbar mSnackBar = Snackbar.make(coordinatorLayout, getString(R.string.file_deleted), Snackbar.LENGTH_SHORT);
                    // Undo puts the saved list back and adds the job to settings again.
                    mSnackBar.setAction(getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TransferState.getInstance(MainActivity.this).setFiles(backup);
                            settings.addFile(conversion);
                            updateUI();
                        }
                    });

                    // The callback is added after show; it still receives the dismissal event.
                    mSnackBar.show();
                    mSnackBar.addCallback(new Snackbar.Callback(){
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // 1: dismissed through the undo action
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                // The file is removed for every dismissal event except the action,
                                // meaning swipes, timeouts and being replaced.
                                File file = new File(conversion.getFilePath());
                                file.delete();
                                // Removed from settings once more in case an undo was not used.
                                settings.removeFileByNameAndJob(conversion);
                                try {
                                    // The MIME type is read from the job now at position, which
                                    // may be past the end after removal; the catch covers that.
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

            // Shows name, size, path and date of the job at the position.
            action_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is closed before the details dialog opens.
                    contextMenuDialog.dismiss();

                    View customLayoutView = LayoutInflater.from(MainActivity.this).inflate(R.layout.details_dialog, null);

                    TextView fileName = customLayoutView.findViewById(R.id.details_file_name);
                    fileName.setText(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileName());

                    TextView fileSize = customLayoutView.findViewById(R.id.details_file_size);
                    fileSize.setText(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFileSize());

                    TextView filePath = customLayoutView.findViewById(R.id.details_file_path);
                    filePath.setText(TransferState.getInstance(MainActivity.this).getFiles().get(position).getFilePath());

                    TextView fileLastModified = customLayoutView.findViewById(R.id.details_last_modified);
                    fileLastModified.setText(TransferState.getInstance(MainActivity.this).getFiles().get(position).getDate());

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

    /**
     * Fills mimeType, extension, fileName and lastFileName for a URI without building a job. A
     * null URI leaves all four unchanged.
     */
    public void resolveUriInfo(Uri uri) {
        if (uri != null) {
            Cursor cursor = null;
            String name = null;

            // The MIME type comes from the content resolver and the extension from it; if that
            // fails, the extension is read from the URI text.
            mimeType = getContentResolver().getType(uri);
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

            if (extension == null)
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            // When the resolver knew no MIME type, it is looked up from the extension.
            if (mimeType == null && extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            //FILE NAME
            try {
                // The display name is read from the first row the provider returns.
                cursor = getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            } finally {
                // Only a null cursor falls back to the URI text; an empty cursor leaves name null.
                if (cursor != null) {
                    cursor.close();
                } else {
                    // Example: a URI ending in "/My%20File.pdf" gives "My File.pdf"; only %20 is
                    // decoded.
                    name = uri.toString().substring(uri.toString().lastIndexOf("/") + 1).replaceAll("%20", " ");
                }
                // Both name fields are set even when name is null, so a failed lookup clears the
                // previous name.
                fileName = name;
                lastFileName = fileName;
            }
        }
    }

    /**
     * Sets the subscribed flag for any of the 19 lifetime ids; other SKUs are ignored and nothing
     * is ever cleared.
     */
    public void handlePurchase(String s) {
        if (s.equals("com.cyvetix.publishertopdf.lifetime") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_t") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_a") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_b") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_1") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_2") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_3") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_4") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_5") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_6") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_7") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_8") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_9") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_10") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_11") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_12") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_13") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_14") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_15")) {
            settings.setUserSubscribed(true);
        }
    }

    /**
     * Builds a job from a URI: state 1, status RUNNING, a random id, the URI text as path, plus
     * name, size, extension and MIME type. It returns null with a toast when the network check
     * fails, the file cannot be described, or the extension is not supported.
     */
    public ConversionJob createConversionTask(final Uri uri, final boolean isUnlimited) {
        if (uri != null) {
            // The same check that raises the no-connection toast; failing it returns null.
            if (ConversionUtils.isBillingAvailable(this)) {
                Cursor cursor = null;
                String name = null;

                // Resolution order: resolver MIME type, extension from that type, extension from
                // the URI text, and MIME type from the extension.
                mimeType = getContentResolver().getType(uri);
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension == null)
                    extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                if (mimeType == null && extension != null)
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                // Every field is set as soon as it is known, so later steps can overwrite it.
                final ConversionJob cjob = new ConversionJob();
                cjob.setState(1);
                cjob.setMimeType(mimeType);
                cjob.setExtension(extension);
                cjob.setConversionStatus("RUNNING");
                // A random UUID gives each new job its own id.
                final String jobId = UUID.randomUUID().toString();
                cjob.setJobId(jobId);
                // The path holds the URI text, not a file system path.
                cjob.setFilePath(uri.toString());

                //FILE NAME
                try {
                    cursor = getContentResolver().query(uri, null, null, null, null, null);
                    // The provider's display name wins over the URI text.
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                        fileName = name;
                        cjob.setFileName(fileName);

                        // The size column may be missing or null; in either case no size is set.
                        final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        // The size column may be null when the size is not known
                        if (!cursor.isNull(sizeIndex)) {
                            final String size = cursor.getString(sizeIndex);
                            cjob.setFileSize(size);
                        }

                        // With no extension yet, the text after the last dot in the name is used.
                        // Example: "scan.jpeg" gives "jpeg", and then the MIME type is looked up
                        // from it.
                        if (extension == null || extension.equals("")) {
                            if (fileName.lastIndexOf('.') != -1) {
                                extension = fileName.substring(fileName.lastIndexOf('.')+1, fileName.length());
                                cjob.setExtension(extension);
                                if (mimeType == null) {
                                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    cjob.setMimeType(mimeType);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // go on with whatever could be read so far
                } finally {
                    // Any Throwable from the provider is swallowed, and the method continues with
                    // what was read.
                    if (cursor != null) {
                        cursor.close();
                    } else {
                        // With no cursor the name comes from the URI's last segment, with %20
                        // turned into spaces.
                        name = uri.toString().substring(uri.toString().lastIndexOf("/") + 1).replaceAll("%20", " ");
                        fileName = name;
                        if (fileName != null) {
                            cjob.setFileName(fileName);
                            if (fileName.contains(".")) {
                                extension = fileName.substring(fileName.lastIndexOf('.')+1, fileName.length());
                                cjob.setExtension(extension);
                            }
                        }

                    }
                }

                // Continues only with a name and either a usable extension or a MIME type;
                // otherwise it reports the file as unreadable.
                if (name != null && ((extension != null && !extension.equals("")) || mimeType != null)) {

                    //FILE EXTENSION
                    if (extension == null || extension.equals("")) {
                        // Each MIME type below maps to one extension; an unknown type leaves
                        // "mismatch", which isSupportedExtension rejects.
                        extension = "mismatch";
                        if (mimeType.equals("application/pdf"))
                            extension = "pdf";
                        if (mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                            extension = "docx";
                        if (mimeType.equals("application/msword"))
                            extension = "doc";
                        if (mimeType.equals("application/vnd.ms-excel"))
                            extension = "xls";
                        if (mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                            extension = "xlsx";
                        if (mimeType.equals("application/vnd.ms-powerpoint"))
                            extension = "ppt";
                        if (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
                            extension = "pptx";
                        if (mimeType.equals("application/vnd.oasis.opendocument.text"))
                            extension = "odt";
                        if (mimeType.equals("application/vnd.oasis.opendocument.presentation"))
                            extension = "odp";
                        if (mimeType.equals("application/vnd.oasis.opendocument.spreadsheet"))
                            extension = "ods";
                        if (mimeType.equals("text/plain"))
                            extension = "txt";
                        if (mimeType.equals("application/rtf"))
                            extension = "rtf";
                        if (mimeType.equals("message/rfc822"))
                            extension = "mht";
                        if (mimeType.equals("application/x-mspublisher"))
                            extension = "pub";
                        if (mimeType.equals("application/vnd.ms-xpsdocument"))
                            extension = "xps";
                        if (mimeType.equals("image/bmp"))
                            extension = "bmp";
                        if (mimeType.equals("image/jpeg"))
                            extension = "jpg";
                        if (mimeType.equals("image/gif"))
                            extension = "gif";
                        if (mimeType.equals("image/tiff"))
                            extension = "tiff";
                        if (mimeType.equals("image/png"))
                            extension = "png";
                        if (mimeType.equals("image/x-citrix-png"))
                            extension = "png";
                        if (mimeType.equals("image/x-png"))
                            extension = "png";

                        cjob.setExtension(extension);
                    }

                    //FILE MIME TYPE
                    if (mimeType == null) {
                        // The reverse table: each extension gives its MIME type, unknown ones keep
                        // "mismatch".
                        mimeType = "mismatch";
                        if (extension.equals("pdf"))
                            mimeType = "application/pdf";
                        if (extension.equals("docx"))
                            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        if (extension.equals("doc"))
                            mimeType = "application/msword";
                        if (extension.equals("xls"))
                            mimeType = "application/vnd.ms-excel";
                        if (extension.equals("xlsx"))
                            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        if (extension.equals("ppt"))
                            mimeType = "application/vnd.ms-powerpoint";
                        if (extension.equals("pptx"))
                            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        if (extension.equals("odt"))
                            mimeType = "application/vnd.oasis.opendocument.text";
                        if (extension.equals("odp"))
                            mimeType = "application/vnd.oasis.opendocument.presentation";
                        if (extension.equals("ods"))
                            mimeType = "application/vnd.oasis.opendocument.spreadsheet";
                        if (extension.equals("txt"))
                            mimeType = "text/plain";
                        if (extension.equals("rtf"))
                            mimeType = "application/rtf";
                        if (extension.equals("mht"))
                            mimeType = "message/rfc822";
                        if (extension.equals("mhtml"))
                            mimeType = "message/rfc822";
                        if (extension.equals("pub"))
                            mimeType = "application/x-mspublisher";
                        if (extension.equals("xps"))
                            mimeType = "application/vnd.ms-xpsdocument";
                        if (extension.equals("bmp"))
                            mimeType = "image/bmp";
                        if (extension.equals("jpg"))
                            mimeType = "image/jpeg";
                        if (extension.equals("gif"))
                            mimeType = "image/gif";
                        if (extension.equals("tiff"))
                            mimeType = "image/tiff";
                        if (extension.equals("tif"))
                            mimeType = "image/tiff";
                        if (extension.equals("png"))
                            mimeType = "image/png";

                        cjob.setMimeType(mimeType);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                }

                // isUnlimited is passed as the jpg flag, so true accepts jpg without the pack.
                if (isSupportedExtension(extension, isUnlimited)) {
                    // A name without a dot gets the extension appended; for example "scan" with
                    // "jpg" becomes "scan.jpg".
                    if (!fileName.contains(".")) {
                        fileName = fileName + "." + extension;
                        cjob.setFileName(fileName);
                    }
                    return cjob;
                } else {
                    // Known but unsupported files are refused with a toast.
                    Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                    return null;
                }
            } else
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            // Reached only after the no-connection toast, because every path inside the network
            // branch returns.
            return null;

        } else {
            // A null URI is reported as unreadable and logged, with the paid counters also logged
            // for subscribers.
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isUserSubscribed()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            return null;
        }
    }

    /**
     * Build appropriate conversion job object when a valid URI is provided.
     * Invalid URI causes an error.
     */
    public ConversionJob buildConversion(Uri sourceUri, String uploadName, boolean stripJpegFlag) {
        // a null URI cannot be handled
        if(sourceUri != null) {
            // Same steps as createConversionTask, but the caller's uploadName replaces the
            // resolved name and stripJpegFlag decides whether jpg needs the pack.
            boolean playFlag = ConversionUtils.isBillingAvailable(MainActivity.this);
            if(playFlag) {
                // try to determine the MIME Type and extension belonging to sourceUri
                // this can fail and return null in both cases
                // sometimes only MIME Type is returned without the extension - handle that too
                mimeType = getContentResolver().getType(sourceUri);
                // Same lookup order as createConversionTask: MIME type, extension from it, then
                // extension from the URI text.
                extension = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(mimeType);
                if(extension == null) extension = MimeTypeMap
                        .getFileExtensionFromUrl(sourceUri.toString());
                if((mimeType == null) && (extension != null)) mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension);

                // create generic 'ConversionJob' - details will be filled later
                ConversionJob myConversion = new ConversionJob();
                // The job starts in the same state and status as jobs made by
                // createConversionTask.
                myConversion.setState(1);
                // set mime type if possible
                myConversion.setMimeType(mimeType);
                // set extension if possible
                myConversion.setExtension(extension);

                // set initial conversion status
                myConversion.setConversionStatus("RUNNING");

                // generate unique ID
                myConversion.setJobId(UUID.randomUUID().toString());

                // record the Uri we are starting with (before conversion) as a string
                myConversion.setFilePath(sourceUri.toString());

                // get more details from the system content provider for more details.
                // gather information about file name based on URI and system Content Provider
                Cursor returnCursor = null;
                try {
                    // Reads the display name and size from the first row, like
                    // createConversionTask, but with the OpenableColumns name column.
                    returnCursor = getContentResolver().query(sourceUri, null, null,
                            null, null, null);
                    if((returnCursor != null) && returnCursor.moveToFirst()) {
                        int displayNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        fileName = returnCursor.getString(displayNameIndex);
                        myConversion.setFileName(fileName);
                        String sizeTemp;
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        // A null size leaves the job without a size.
                        if(!returnCursor.isNull(sizeIndex)) {
                            sizeTemp = returnCursor.getString(sizeIndex);
                            myConversion.setFileSize(sizeTemp);
                        }
                        // if extension could not be determined from mimeType we determine it from fileName if possible
                        if(extension == null || extension.equals("")) {
                            // if there is a . we write down the extension it exists
                            if(fileName.lastIndexOf('.') != -1) {
                                extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                                myConversion.setExtension(extension);
                                // determine MIME Type if we didn't do that previously
                                if (mimeType == null) {
                                    mimeType = MimeTypeMap.getSingleton()
                                            .getMimeTypeFromExtension(extension);
                                    myConversion.setMimeType(mimeType);
                                }
                            }
                        } // extension check
                    }
                } catch (Throwable ignored) {
                    // file details that cannot be read from the content provider are left out
                } finally {
                    // Only a null cursor leads to the fallback from the URI text.
                    if (returnCursor != null) returnCursor.close();
                    else {
                        // extract filename from URI.toString if cursor dont work
                        String tempV = sourceUri.toString().substring(sourceUri.toString()
                                .lastIndexOf('/') + 1).replaceAll("%20", " ");
                        // Only %20 is decoded in the fallback name.
                        fileName = tempV;
                        // determine extension if possible
                        if (fileName != null) {
                            if (fileName.contains(".")) {
                                extension = tempV.substring(tempV.lastIndexOf('.') + 1, tempV.length());
                                myConversion.setExtension(extension);
                            }
                            myConversion.setFileName(fileName);
                        }
                    }
                }
                // The name read from the provider or the URI is replaced here by the uploadName
                // argument, so the job's file name and the later checks use the caller's value
                // rather than the source document's name.
                fileName = uploadName;
                // The name resolved above still supplied the extension; only the job name is
                // replaced by uploadName.
                myConversion.setFileName(fileName);

                // proceed if the new file name is known and the extension or MIME Type could be determined
                if((fileName != null) && (((extension != null) && (!extension.equals(""))) || (mimeType != null))) {
                    // determine extension from mimeType if necessary
                    if((extension == null) || extension.equals("")) {
                        // Same MIME-to-extension table as createConversionTask; unknown types
                        // become "mismatch".
                        extension = "mismatch";
                        if(mimeType.equals("application/pdf")) {
                            extension = "pdf";
                        }
                        if(mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                            extension = "docx";
                        }
                        if(mimeType.equals("application/msword")) {
                            extension = "doc";
                        }
                        if(mimeType.equals("application/vnd.ms-excel")) {
                            extension = "xls";
                        }
                        if(mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                            extension = "xlsx";
                        }
                        if(mimeType.equals("application/vnd.ms-powerpoint")) {
                            extension = "ppt";
                        }
                        if(mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                            extension = "pptx";
                        }
                        if(mimeType.equals("application/vnd.oasis.opendocument.text")) {
                            extension = "odt";
                        }
                        if(mimeType.equals("application/vnd.oasis.opendocument.presentation")) {
                            extension = "odp";
                        }
                        if(mimeType.equals("application/vnd.oasis.opendocument.spreadsheet")) {
                            extension = "ods";
                        }
                        if(mimeType.equals("text/plain")) {
                            extension = "txt";
                        }
                        if(mimeType.equals("application/rtf")) {
                            extension = "rtf";
                        }
                        if(mimeType.equals("message/rfc822")) {
                            extension = "mht";
                        }
                        if(mimeType.equals("application/x-mspublisher")) {
                            extension = "pub";
                        }
                        if(mimeType.equals("application/vnd.ms-xpsdocument")) {
                            extension = "xps";
                        }
                        if(mimeType.equals("image/bmp")) {
                            extension = "bmp";
                        }
                        if(mimeType.equals("image/jpeg")) {
                            extension = "jpg";
                        }
                        if(mimeType.equals("image/gif")) {
                            extension = "gif";
                        }
                        if(mimeType.equals("image/tiff")) {
                            extension = "tiff";
                        }
                        if(mimeType.equals("image/png")) {
                            extension = "png";
                        }
                        if(mimeType.equals("image/x-citrix-png")) {
                            extension = "png";
                        }
                        if(mimeType.equals("image/x-png")) {
                            extension = "png";
                        }
                        myConversion.setExtension(extension);
                    }
                    // determine mimeType from the extension if necessary
                    if(mimeType == null) {
                        // Same extension-to-MIME table; unknown extensions keep "mismatch".
                        mimeType = "mismatch";
                        if(extension.equals("pdf")) {
                            mimeType = "application/pdf";
                        }
                        if(extension.equals("docx")) {
                            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        }
                        if(extension.equals("doc")) {
                            mimeType = "application/msword";
                        }
                        if(extension.equals("xls")) {
                            mimeType = "application/vnd.ms-excel";
                        }
                        if(extension.equals("xlsx")) {
                            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        }
                        if(extension.equals("ppt")) {
                            mimeType = "application/vnd.ms-powerpoint";
                        }
                        if(extension.equals("pptx")) {
                            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        }
                        if(extension.equals("odt")) {
                            mimeType = "application/vnd.oasis.opendocument.text";
                        }
                        if(extension.equals("odp")) {
                            mimeType = "application/vnd.oasis.opendocument.presentation";
                        }
                        if(extension.equals("ods")) {
                            mimeType = "application/vnd.oasis.opendocument.spreadsheet";
                        }
                        if(extension.equals("txt")) {
                            mimeType = "text/plain";
                        }
                        if(extension.equals("rtf")) {
                            mimeType = "application/rtf";
                        }
                        if(extension.equals("mht")) {
                            mimeType = "message/rfc822";
                        }
                        if(extension.equals("mhtml")) {
                            mimeType = "message/rfc822";
                        }
                        if(extension.equals("pub")) {
                            mimeType = "application/x-mspublisher";
                        }
                        if(extension.equals("xps")) {
                            mimeType = "application/vnd.ms-xpsdocument";
                        }
                        if(extension.equals("bmp")) {
                            mimeType = "image/bmp";
                        }
                        if(extension.equals("jpg")) {
                            mimeType = "image/jpeg";
                        }
                        if(extension.equals("gif")) {
                            mimeType = "image/gif";
                        }
                        if(extension.equals("tiff")) {
                            mimeType = "image/tiff";
                        }
                        if(extension.equals("tif")) {
                            mimeType = "image/tiff";
                        }
                        if(extension.equals("png")) {
                            mimeType = "image/png";
                        }
                        myConversion.setMimeType(mimeType);
                    }
                    // check that the extension is supported
                    if(isSupportedExtension(extension, stripJpegFlag)) {
                        // write the new filename for the converted file
                        if(!fileName.contains(".")) {
                            // Example: uploadName "photo" with extension "jpg" becomes
                            // "photo.jpg".
                            fileName = fileName + "." + extension;
                            myConversion.setFileName(fileName);
                        }
                    } else {
                        // Unsupported extensions are refused with a toast and no job.
                        Toast.makeText(MainActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                        return null;
                    }
                } else {
                    // A null uploadName also leads here, since the name check comes after the
                    // replacement.
                    Toast.makeText(MainActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                }
                // Reached only when the file was described and supported.
                return myConversion;
            } else {
                // The no-connection result is null, as in createConversionTask.
                Toast.makeText(MainActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        } else {
            // logging into Crashlytics
            Toast.makeText(MainActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            // A null URI logs the failure to both analytics services, and to the paid counters for
            // subscribers.
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isUserSubscribed()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            return null;
        }
    }
    
    /**
     * Verification of extension supported by the app.
     * @param extensionCheck String to check as extension
     * @param stripJpegFlag when true, JPEG input is accepted regardless of purchases
     * @return boolean
     */
    public boolean isSupportedExtension(String extensionCheck, boolean stripJpegFlag) {
        // Lower-cased before matching, so "PDF" and "pdf" behave alike; a null argument would
        // throw here.
        switch(extensionCheck.toLowerCase()) {
            case "docx":
                // Office, text, web archive, XPS and most image formats, 22 extensions in all, are
                // allowed only with the all-conversions pack.
                return this.settings.isAllConversionsPurchase();
            case "doc":
                return this.settings.isAllConversionsPurchase();
            case "odt":
                return this.settings.isAllConversionsPurchase();
            case "xls":
                return this.settings.isAllConversionsPurchase();
            case "xlsx":
                return this.settings.isAllConversionsPurchase();
            case "ppt":
                return this.settings.isAllConversionsPurchase();
            case "pptx":
                return this.settings.isAllConversionsPurchase();
            case "odp":
                return this.settings.isAllConversionsPurchase();
            case "ods":
                return this.settings.isAllConversionsPurchase();
            case "rtf":
                return this.settings.isAllConversionsPurchase();
            case "txt":
                return this.settings.isAllConversionsPurchase();
            case "log":
                return this.settings.isAllConversionsPurchase();
            case "mht":
                return this.settings.isAllConversionsPurchase();
            case "mhtml":
                return this.settings.isAllConversionsPurchase();
            case "xps":
                return this.settings.isAllConversionsPurchase();
            case "png":
                return this.settings.isAllConversionsPurchase();
            case "bmp":
                return this.settings.isAllConversionsPurchase();
            case "pub":
                // Publisher files are always accepted.
                return true;
            case "pps":
                return this.settings.isAllConversionsPurchase();
            case "gif":
                return this.settings.isAllConversionsPurchase();
            case "tiff":
                return this.settings.isAllConversionsPurchase();
            case "tif":
                return this.settings.isAllConversionsPurchase();
            case "pdf":
                return this.settings.isAllConversionsPurchase();
            case "jpg":
                // jpg and jpeg are accepted without the pack only when the flag is true, as on the
                // upload path from onCreate.
                if(stripJpegFlag) return true;
                return this.settings.isAllConversionsPurchase();
            case "jpeg":
                if(stripJpegFlag) return true;
                return this.settings.isAllConversionsPurchase();
            // Any other value, including "mismatch", is unsupported.
            default:
                // default return value
                return false;
        }
    }

    /**
     * Handles the picture taken with the camera and opens it in the crop editor.
     */
    public void handleCapturedImage(Intent data) {
        // Closes the menu, resets its flags and the icon, then sends the photo to the crop editor.
        hideMenu();
        // The labels are hidden explicitly on top of hideMenu, which skips everything when the
        // menu was not open.
        deviceFilesLabel.setVisibility(View.GONE);
        cloudLabel.setVisibility(View.GONE);
        // Reset so the next showMenu opens the menu.
        busy = false;
        // 45 + 90 = 135 degrees, the rotation the open menu leaves on the icon; 1 ms brings it
        // back to 0.
        ObjectAnimator flipIcon = ObjectAnimator.ofFloat(iconView, "rotation", 45f + 90f, 0);
        flipIcon.setDuration(1);
        flipIcon.start();

        // now figure out what we have
        Uri fileUri = null;
        // The camera result is the URI that the returned Intent carries.
        if(data != null) fileUri = data.getData();
        // The local variable shadows the fileUri field, so the field keeps its earlier value, and
        // the crop result routes on that field.
        if(fileUri != null) {
            // Without the network check passing, the crop is not started.
            boolean playFlag = ConversionUtils.isBillingAvailable(MainActivity.this);
            if(playFlag) {
                // keep the image bytes and launch the crop editor
                InputStream inputStream;
                // The original bytes are kept before cropping; a read failure is logged and the
                // crop still starts.
                try {
                    inputStream = getContentResolver().openInputStream(fileUri);
                    byte[] inputData = readStream(inputStream);
                    // ImageStorage holds the original image bytes for use after cropping.
                    ImageStorage.store(inputData);
                } catch (FileNotFoundException fileNotFoundException) {
                    Crashlytics.logException(fileNotFoundException);
                } catch (IOException ioException) {
                    Crashlytics.logException(ioException);
                }
                // Same crop settings as the image dialog: JPEG at quality 90 with a 5 percent
                // inset.
                CropImage
                        .activity(fileUri)
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setAllowRotation(true)
                        .setAllowCounterRotation(true)
                        .setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)
                        .setBorderLineColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .setBorderCornerColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .setGuidelinesColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .start(this);
            } else {
                // The no-connection toast comes from the same check the job builders use.
                Toast.makeText(MainActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            // logging into Crashlytics
            Toast.makeText(MainActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            // A missing URI is logged as a general failure and as a camera-specific one.
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
            // The second event tags the source as the camera.
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Uri null", "After Camera"));
            firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.buildBundle("URI_null", "After camera", null, null));
            if (settings.isUserSubscribed()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
        }
    }
    private boolean optionEnabled;

    /**
     * Gallery counterpart of handleCapturedImage: reset the menu, store the image bytes, then crop
     * if the network check passes.
     */
    public void handleImageUri(Uri uri)
    {
        // Closes the menu if it was open; the labels and busy are reset below in any case.
        hideMenu();
        deviceFilesLabel.setVisibility(View.GONE);
        cloudLabel.setVisibility(View.GONE);
        // Reset so the next showMenu call opens the menu.
        busy = false;

        // Reset the rotation of the status icon.
        ObjectAnimator anim = ObjectAnimator.ofFloat(iconView, "rotation", 135, 0);
        anim.setDuration(1);
        anim.start();

        // A null URI logs the failure and shows a toast instead.
        if(uri != null)
        {
            try
            {
                // The bytes are stored before the network check, so they are kept even when the
                // crop does not open.
                ImageStorage.store(readStream(getContentResolver().openInputStream(uri)));
            }
            catch (FileNotFoundException e)
            {
                Crashlytics.logException(e);
            }
            catch(IOException e){
                Crashlytics.logException(e);
            }

            // Let the user crop the image before it is converted.
            if(ConversionUtils.isBillingAvailable(MainActivity.this))
            {
                // The crop result comes back through onActivityResult with the crop request code.
                CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setAllowRotation(true)
                    .setAllowCounterRotation(true)
                    .setAllowFlipping(false)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setOutputCompressQuality(90)
                    .setInitialCropWindowPaddingRatio(0.05f)
                    .setBorderLineColor(ContextCompat.getColor(this, R.color.gray_border))
                    .setBorderCornerColor(ContextCompat.getColor(this, R.color.gray_border))
                    .setGuidelinesColor(ContextCompat.getColor(this, R.color.gray_border)).start(MainActivity.this);
            }
            else
            {
                // Without passing the check, the user only sees a toast.
                Toast.makeText(MainActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // A missing gallery URI is logged both as a general failure and with the gallery tag.
            Toast.makeText(MainActivity.this, getString(R.string.
                cannot_get_file_info), Toast.LENGTH_LONG).show();

            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Output", "Fail")
                .putCustomAttribute("Failure reason", "URI null"));
            firebaseAnalytics.logEvent("A_Conversions",
                ConversionUtils.buildBundle("Output", "Fail", "Failure_reason",
                "URI null"));

            Answers.getInstance().logCustom(new CustomEvent(
                "Conversions").putCustomAttribute("Uri null", "After Gallery"));
                firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.
                buildBundle("URI_null", "After gallery", null, null));

            // Do the same if we are subscribed
            if(settings.isUserSubscribed())
            {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
                firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils
                    .buildBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
        }
    }

    /**
     * Reads a stream to its end into a byte array in 1024-byte chunks; the stream stays with the
     * caller, and any read error propagates as IOException.
     */
    public byte[] readStream(InputStream inputStream) throws IOException
    {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        // The buffer is reused for every read; only the bytes counted by len are copied out.
        byte[] buffer = new byte[bufferSize];

        // we need to know how many bytes were read to write them to the byteBuffer
        int len = 0;
        // read returns -1 at the end of the stream. Example: 2,500 bytes are read as 1,024, 1,024
        // and 452.
        while ((len = inputStream.read(buffer)) != -1)
        {
            // Writing only len bytes keeps leftover data from a longer earlier read out of the
            // result.
            byteArrayOutputStream.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteArrayOutputStream.toByteArray();
    }


    /**
     * Sets the all-conversions flag for any of the 14 business extension ids; other ids change
     * nothing.
     */
    public void grantBusinessExtension(String productId)
    {
        // The same 14 ids the inventory callback checks.
        if(productId.equals("com.cyvetix.publishertopdf.businessextension")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_t")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_a")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_b")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_1")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_2")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_3")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_4")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_5")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_6")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_7")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_8")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_9")
        || productId.equals("com.cyvetix.publishertopdf.businessextension_10"))
        {
            // Only ever sets the flag; a later inventory result is what can clear it.
            settings.setAllConversionsPurchase(true);
        }
    }

    /**
     * Runs after each inventory result. In the background it sends a one-time configuration
     * request and picks the current product entries and prices; afterwards it may offer the pack
     * once.
     */
    @SuppressLint("StaticFieldLeak")
    private class RestorePurchasesTask extends AsyncTask<Inventory, Void, Void>
    {
        /**
         * Nothing is prepared before the background work.
         */
        @Override
        protected void onPreExecute()
        {
        }

        /**
         * Runs off the main thread and writes iapManager, allConversionsPackProduct and the two
         * prices in TransferState.
         */
        @Override
        protected Void doInBackground(Inventory... inventories)
        {
            // Send the device, Android version and lifetime price once.
            if(settings.isGetConfigurationForMl())
            {
                // Device name and API level are sent with the price of the base lifetime product.
                String deviceName = ConversionUtils.getDeviceName();
                String androidVersion = String.valueOf(Build.VERSION.SDK_INT);

                // Assumes the base lifetime product is in the inventory; this line is outside the
                // try below.
                String lifetimePrice = inventories[0].getProduct("com.cyvetix.publishertopdf.lifetime").getPrice();

                // The request is skipped when the price is null or a single space.
                if(lifetimePrice != null && !lifetimePrice.equals("") && !lifetimePrice.equals(" "))
                {
                    // Each value is passed through encodeFileName before it is sent.
                    new ConversionManager(MainActivity.this).fetchConfiguration("PublishertoPDF",
                        ConversionUtils.encodeFileName(deviceName, MainActivity.this),
                        ConversionUtils.encodeFileName(androidVersion, MainActivity.this),
                        ConversionUtils.encodeFileName(lifetimePrice, MainActivity.this));
                }

                // So the request is not repeated.
                settings.setGetConfigurationForMl(false);
            }

            // Look up the current products in the inventory.
            try
            {
                // Use the configured SKU versions when the configuration succeeded.
                if(settings.isConfigurationSuccessful())
                {
                    // The stored version strings are parsed into numbers that pick the SKU ids; a
                    // parse failure throws into the catch below and leaves the products unchanged.
                    String iapSkuId = ConversionUtils.getLifetimeSkuId(Integer.parseInt(settings.getLifetimeVersion()));
                    iapManager = inventories[0].getProduct(iapSkuId);
                    String allConversionsSkuId = ConversionUtils.getBusinessSkuId(Integer.parseInt(settings.getExtensionVersion()));
                    allConversionsPackProduct = inventories[0].getProduct(allConversionsSkuId);
                }
                else
                {
                    // Without a successful configuration, the version 10 products are used.
                    iapManager = inventories[0].getProduct("com.cyvetix.publishertopdf.lifetime_10");
                    allConversionsPackProduct = inventories[0].getProduct("com.cyvetix.publishertopdf.businessextension_10");
                }

                // A product missing from the inventory makes getPrice throw here; the catch logs it.
                TransferState.getInstance(MainActivity.this).setAllConversionsPrice(allConversionsPackProduct.getPrice());
                // The prices are stored for the purchase dialogs, which show them when present.
                TransferState.getInstance(MainActivity.this).setPdfToWordPrice(iapManager.getPrice());
            }
            catch(Exception npe)
            {
                // A product missing from the inventory makes getPrice throw; it is logged, the
                // other assignments stay as they were, and prices not yet set stay null.
                Crashlytics.logException(npe);
            }
            // The background step returns no result.
            return null;
        }

        /**
         * Runs on the main thread after the background step, so it may show a dialog.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Offers the pack once, only after a subscriber has opened a converted file, the pack
            // is not owned, the offer has not been shown, and the activity is still alive.
            if(settings.isFileOpened() && !settings.isAllConversionsPurchase()
            && !settings.isBusinessExtensionShowed() && !isDestroyed())
            {
                // Cleared so buying from this unprompted offer does not start converting whatever
                // is still selected.
                convertAfterUpgrade = false;
                showNewPurchaseDialog();
                // Recorded as shown so the offer appears only once.
                settings.setBusinessExtensionShowed(true);
            }
        }
    }
}
