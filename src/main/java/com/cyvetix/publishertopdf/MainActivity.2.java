package com.cyvetix.publishertopdf;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private IabHelper mHelper;
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;
    private ArrayList<String> mAdditionalSkuList;

    // Main Coordinator Layout
    private CoordinatorLayout mCoordinatorLayout;

    // Layout with tap plus text info
    private LinearLayout mTapPlusLayout;
    // Tap info animated FAB button
    private ImageView mTapAddFileInfo1;

    private TextView mTakeFromCameraTextView;
    private TextView mTakeFromGalleryTextView;

    private FrameLayout mFabAnimated;
    private ImageView mFabAnimatedIcon;
    private FrameLayout mFabMiniDeviceFiles;
    private FrameLayout mFabMiniCloudFiles;

    // Parent for recycler view in main activity
    private FrameLayout mRecyclerViewParent;

    // Recycler View in main activity
    private RecyclerView mRecyclerView;

    // Layout with instructions TextView
    private LinearLayout mTapConversionsLayout;

    // Persistant storage
    private PersistantStorage mPersistantStorage;

    // Boolean to enable or disable main(filepicker) or directory choose feature
    private boolean mFilePickerActivityFound;

    //It is for sort -> true - sort by data; false - sort by name
    private boolean mSortByDate;

    private boolean mSubscribed;

    private boolean mFileInProcess;
    private boolean mCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("MainActivity onCreate()");
        setContentView(R.layout.activity_main);

        // Toolbar in main activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // To hide title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Check if PDF file picker is available and API of the phone
        Intent pdfPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pdfPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pdfPickerIntent.setType("application/pdf");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(pdfPickerIntent, 0);
        boolean isIntentSafe = activities.size() > 0;
        if (isIntentSafe && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mFilePickerActivityFound = true;
        } else {
            mFilePickerActivityFound = false;
        }

        // Store that boolean in the instance of ConversionDataCenter
        ConversionDataCenter.get(this).setFilePickerActivityFound(mFilePickerActivityFound);

        // Initialize and load Persistant storage
        mPersistantStorage = new PersistantStorage(this);

        // Check if the dialog about Business Extension should be shown
        if (mPersistantStorage.isFileOpened() &&
                !mPersistantStorage.areAllConversionsPurchased() &&
                !mPersistantStorage.isBusinesExtenstionShowed()) {
            showBusinessExtensionDialog();
        }

        // Check if Google Play Services is available, and store data in Persistant Storage
        try {
            int versionCode = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
            if (versionCode >= 9000000) {
                mPersistantStorage.storePlayServicesAvailable(true);
            } else {
                mPersistantStorage.storePlayServicesAvailable(false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // *****Start of Billing Functionality*****

        // Initializes list with names of available SKUs
        mAdditionalSkuList = new ArrayList<String>();
        mAdditionalSkuList.add("com.cyvetix.publishertopdf.lifetime");
        mAdditionalSkuList.add("com.cyvetix.publishertopdf.businessextension");

        // *****End of Billing Functionality*****

        // CoordinatorLayout of main activity for snackbars
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_activity_root);

        // Layout with tap plus text info
        mTapPlusLayout = (LinearLayout) findViewById(R.id.tap_plus_info);
        // Tap info FAB button
        mTapAddFileInfo1 = (ImageView) findViewById(R.id.tap_info_button);

        // Parent FrameLayout for animated FAB
        mFabAnimated = (FrameLayout) findViewById(R.id.fab_animated);
        mFabAnimatedIcon = (ImageView) findViewById(R.id.fab_animated_icon);
        // Two mini FABs in main activity
        mFabMiniDeviceFiles = (FrameLayout) findViewById(R.id.fab_mini_camera);
        mFabMiniCloudFiles = (FrameLayout) findViewById(R.id.fab_mini_gallery);
        // TextView in two mini FABs
        mTakeFromCameraTextView = (TextView) findViewById(R.id.take_from_camera);
        mTakeFromGalleryTextView = (TextView) findViewById(R.id.take_from_gallery);

        // Parent for recycler view in main activity
        mRecyclerViewParent = (FrameLayout) findViewById(R.id.main_activity_recycler_view_parent);
        // Recycler View in main activity
        mRecyclerView = (RecyclerView) findViewById(R.id.main_activity_recycler_view);
        // Layout with instructions TextView
        mTapConversionsLayout = (LinearLayout) findViewById(R.id.tap_info_conversions);

        mRecyclerViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFabAnimation();
            }
        });
        mTapPlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTapPlusLayout.getVisibility() == View.VISIBLE) {
                    if (mFilePickerActivityFound) {
                        closeFabAnimation();
                    }
                }
            }
        });

        // Dialog for absence network connection, if the app is opened from notification (PollService)
        boolean isNetworkNotificationEnabled = getIntent().getBooleanExtra("NETWORK_NOTIFICATION", false);
        if (isNetworkNotificationEnabled) {
            if (!Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                        .setView(R.layout.network_connection_dialog)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPersistantStorage.storeNetowrkNotificationShown(false);
                            }
                        })
                        .show();

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            } else {
                mPersistantStorage.storeNetowrkNotificationShown(false);
            }
        } else {    // In case when app is opened not by notification
            if (mPersistantStorage.loadNetworkNotificationShown()) {
                mPersistantStorage.storeNetowrkNotificationShown(false);
            }
        }

        // Show rate dialog when app is opened via SUCCESSFUL_NOTIFICATION notification
        boolean isSuccessfulNotificationEnabled = getIntent().getBooleanExtra("SUCCESSFUL_NOTIFICATION", false);
        if (isSuccessfulNotificationEnabled) {
            showRateDialog();
        }

        // Read from files from directory if there is need in it
        if (mPersistantStorage.loadGetFilesFromDirectory()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    checkFilesInDirectory();
                    mPersistantStorage.storeGetFilesFromDirectory(false);
                } else {
                    View storageDialogInfo = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(storageDialogInfo)
                            .setPositiveButton(getString(R.string.ok_i_understand), null)
                            .create();

                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]
                                    {Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                checkFilesInDirectory();
                mPersistantStorage.storeGetFilesFromDirectory(false);
            }
        }

        // *********** RecyclerView setup **********
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.this);
        // Reverse layout, stacked from the end
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mFabAnimated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!mSubscribed) {
                    mCancelled = mPersistantStorage.loadFileCanceled();
                    mFileInProcess = mPersistantStorage.loadFileInProcess();
                }

                if (!mSubscribed && mFileInProcess && !mCancelled) {
                    Snackbar snackbar = Snackbar.make(mCoordinatorLayout,
                            getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT)
                            .setAction(getString(R.string.upgrade), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent snackbarIntent = new Intent(MainActivity.this, PurchasesActivity.class);
                                    startActivity(snackbarIntent);
                                }
                            });
                    snackbar.show();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int hasExternalStorage = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (hasExternalStorage == PackageManager.PERMISSION_DENIED) {
                            View storageDialogInfo = LayoutInflater.from(MainActivity.this).inflate(R.layout.storage_dialog_info, null);
                            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                                    .setView(storageDialogInfo)
                                    .setPositiveButton(getString(R.string.ok_i_understand), null)
                                    .create();

                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]
                                            {Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            if (mFilePickerActivityFound) {
                                fabEvents();
                            } else {
                                Intent intent = new Intent(MainActivity.this, FileChooserListActivity.class);
                                startActivityForResult(intent, 104);
                            }
                        }
                    } else {
                        if (mFilePickerActivityFound) {
                            fabEvents();
                        } else {
                            Intent intent = new Intent(MainActivity.this, FileChooserListActivity.class);
                            startActivityForResult(intent, 104);
                        }
                    }
                }
            }
        });

        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnW8+aYwdmdI605Rbu5MPN79RjUR1E2irQBxRuxyGyBsPIkxHW06pP+TOYkp31QfqHREmDpHX2OqpOM2DUbPOtbyuWKyFCYfhg5+evH/4AkWDfnbRZrHkWKhBAzfkr6yx8FogRuIcBei4XwwXrHcNdI8oNvjAA8yAofqhx6l+uPQaHSnkB9zx+o9nzl8tLvE2ZNFalfVn05CDR5eNMbRl3m7ObNrOEe0cuncEQd1kQIcDhSeffhAlz4sr9VHFVsFvJn+wgS7hNEE1CNEnua7F0sfmHIOZEkhOXMox8h5EQPKQvhnlvgUJZImi+BAp8AFc3zJ5H+/aQLONdhxl0/rrUwIDAQAB";
        mHelper = new IabHelper(getApplicationContext(), base64EncodedPublicKey);

        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        try {
            mHelper.startSetup(mOnIabSetupFinishedListener);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Permission requested from the FAB
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mFilePickerActivityFound) {
                        fabEvents();
                    } else {
                        Intent intent = new Intent(MainActivity.this, FileChooserListActivity.class);
                        startActivityForResult(intent, 104);
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;

            // Permission requested in onCreate for reading the directory
            case 201:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkFilesInDirectory();
                    mPersistantStorage.storeGetFilesFromDirectory(false);
                    updateUI();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.permission_denied_on_create), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intent pdfPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pdfPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pdfPickerIntent.setType("application/pdf");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(pdfPickerIntent, 0);
        boolean isIntentSafe = activities.size() > 0;
        if (isIntentSafe && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main_activity_not_found, menu);
        }
        return true;
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log("MainActivity onStart()");

        // Restore boolean about sort from persistant storage
        mSortByDate = mPersistantStorage.loadSortByDate();

        mSubscribed = mPersistantStorage.loadSubscribed();

        IntentFilter refreshUiFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_REFRESH_UI");
        registerReceiver(mRefreshUIBroadcastReceiver, refreshUiFilter, "com.cyvetix.publishertopdf.PRIVATE", null);
        IntentFilter showNotificationFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        registerReceiver(mShouldShowNotificationBroadcastReceiver, showNotificationFilter, "com.cyvetix.publishertopdf.PRIVATE", null);
        IntentFilter showNetworkNotificationFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_NETWORK_NOTIFICATION");
        registerReceiver(mNetworkNotificationBroadcastReceiver, showNetworkNotificationFilter, "com.cyvetix.publishertopdf.PRIVATE", null);
        IntentFilter progressFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_UPLOAD_PROGRESS");
        registerReceiver(mProgressBroadcastReceiver, progressFilter, "com.cyvetix.publishertopdf.PRIVATE", null);
        IntentFilter progressFilterInit = new IntentFilter("com.cyvetix.publishertopdf.ACTION_UPLOAD_PROGRESS_INIT");
        registerReceiver(mUploadInitBroadcastReceiver, progressFilterInit, "com.cyvetix.publishertopdf.PRIVATE", null);
        IntentFilter progressFilterDownload = new IntentFilter("com.cyvetix.publishertopdf.ACTION_DOWNLOAD_PROGRESS");
        registerReceiver(mProgressDownloadBroadcastReceiver, progressFilterDownload, "com.cyvetix.publishertopdf.PRIVATE", null);

        ConversionDataCenter.get(MainActivity.this).updateArrays();
        // Update all fields to the new situation if needed
        if (Utils.checkForMovedRenamedDeletedFiles(ConversionDataCenter.get(MainActivity.this).getFileItems())) {
            // Store new data in case files were deleted(not added)
            mPersistantStorage.storeFileItems(ConversionDataCenter.get(MainActivity.this).getFileItems());
            // Update all conversions from new file items
            mPersistantStorage.loadFileItems();
        }

        updateUI();

        // If Play Services is available - we run poll service
        if (mPersistantStorage.loadPlayServicesAvailable()) {
            startService(PollService.newIntent(this));
        }

        // If Play Services isn't available - we run the no-play poll service
        else {
            startService(NoPlayPollService.newIntent(this));
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log("MainActivity onStop()");
        unregisterReceiver(mRefreshUIBroadcastReceiver);
        unregisterReceiver(mShouldShowNotificationBroadcastReceiver);
        unregisterReceiver(mNetworkNotificationBroadcastReceiver);
        unregisterReceiver(mProgressBroadcastReceiver);
        unregisterReceiver(mUploadInitBroadcastReceiver);
        unregisterReceiver(mProgressDownloadBroadcastReceiver);
    }
}
