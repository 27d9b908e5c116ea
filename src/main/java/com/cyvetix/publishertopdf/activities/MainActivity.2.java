package com.cyvetix.publishertopdf.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IabHelper;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.jobs.ConversionJob;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Main screen: handles the action-bar menu, runtime storage and camera permission results, the
 * start/stop lifecycle and clip data in the launch intent.
 */
public class MainActivity extends AppCompatActivity {

    private boolean isPaidUser;
    private boolean billingReady;
    private int retryCount = 0;
    private boolean sortByDate;
    private AppPreferences settings;
    private ArrayList<String> fileNames;
    private boolean canUpgrade;
    private boolean analyticsEnabled;

    private FrameLayout bannerContainer;
    private FrameLayout bannerContainer2;
    private FrameLayout contentContainer;

    public IabHelper.InventoryListener inventoryListener;
    private IabHelper billingHelper;

    private IapManager iapManager;

    private AlertDialog dialog;

    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private AlertDialog progressDialog;
    private TextView scanDocText;
    private AlertDialog infoDialog;

    private boolean stateFlag;


    private FirebaseRemoteConfig remoteConfigClient;

    private FirebaseAnalytics firebaseAnalytics;


    /*****************************
     * ACTIONBAR HANDLING
     *****************************/

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact: {
                Intent contactUs = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("mobile.support@converterstudio.example")));
                contactUs.putExtra(Intent.EXTRA_EMAIL, new String[]{"mobile.support@converterstudio.example"});
                // The three subject lines differ only in their trailing punctuation: "..." for
                // all-conversions buyers, "." for subscribers and none for everyone else.
                if (settings.isAllConversionsPurchase()) {
                    contactUs.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android...");
                } else if (settings.hasUserSubscription()) {
                    contactUs.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android.");
                } else {
                    contactUs.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");
                }

                Intent chooser = Intent.createChooser(contactUs, getString(R.string.contact_us_via));
                // Checks that the chooser resolves to at least one activity before starting it,
                // and shows a toast instead when none does.
                boolean activitiesAvailable = this.getPackageManager().queryIntentActivities(chooser, 0).size() > 0;
                if (activitiesAvailable) {
                    startActivity(chooser);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.action_sort:
                updateUI();
                View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.sort_dialog, null);

                final RadioButton radioButton1 = dialogView.findViewById(R.id.radio_button_sort_date);
                final RadioButton radioButton2 = dialogView.findViewById(R.id.radio_button_sort_name);
                if (sortByDate)
                    radioButton1.setChecked(true);
                else radioButton2.setChecked(true);

                // This local dialog hides the dialog field of the activity.
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                        .setView(dialogView)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.ok), null)
                        .create();
                dialog.show();
                // The positive button is replaced after show() so that the choice is saved before
                // the dialog closes.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The date radio button stores true through setSortByName. onStart reads
                        // the same setting back into sortByDate, so true means sort by date
                        // despite the setter's name.
                        if (radioButton1.isChecked()) {
                            settings.setSortByName(true);
                            sortByDate = true;
                        } else {
                            sortByDate = false;
                            settings.setSortByName(false);
                        }

                        updateUI();
                        dialog.dismiss();
                    }
                });

                break;
            case R.id.action_rate:
                showReviewDialog();
                break;
            case R.id.action_cloud_files:
                if (!isPaidUser) {
                    canUpgrade = settings.isFileCanceled();
                    analyticsEnabled = settings.isFileInProcess();
                }
                // Free users may have only one conversion in flight. Progress is blocked when a
                // file is in process and it has not been canceled. The two fields are refreshed
                // from settings only for free users, so paid users keep whatever values the fields
                // already had.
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
                    // From API 23 storage permission is requested at runtime. Below that it is
                    // granted at install time and the picker opens directly.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

                            // show info window
                            View dialogContenView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);
                            final AlertDialog dialog1 = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                    .setView(dialogContenView)
                                    .setPositiveButton(getString(R.string.ok_i_understand), null)
                                    .create();

                            // The explanation dialog cannot be dismissed by back or by an outside
                            // tap, so the permission request only starts from the OK button.
                            dialog1.setCancelable(false);
                            dialog1.setCanceledOnTouchOutside(false);

                            dialog1.show();
                            // The button listener is attached after show() because getButton
                            // returns the button only once the dialog has been shown. Setting it
                            // here also stops the default auto-dismiss, so dismiss() is called by
                            // hand.
                            dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Code 205 brings the result back to
                                            // onRequestPermissionsResult, which then opens the
                                            // cloud picker.
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 205);

                                            dialog1.dismiss();
                                        }
                                    });
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Only users with premium access may select several files in one pick.
                            if (ConversionUtils.hasPremiumAccess(MainActivity.this)) {
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }
                            if (settings.isAllConversionsPurchase()) {
                                intent.setType("*/*");
                            } else {
                                intent.setType("*/*");
                            }

                            // The picker is started only if some activity can handle the intent.
                            // Otherwise startActivityForResult would throw
                            // ActivityNotFoundException.
                            boolean activitiesAvailable = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                            if (activitiesAvailable) {
                                startActivityForResult(intent, 101);
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                            }

                            Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Cloud files"));
                            firebaseAnalytics.logEvent("A_Use_Cases", ConversionUtils.buildBundle("Document_input", "Cloud files", null, null));
                        }
                    } else {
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
            case R.id.action_restore:
                if (billingHelper != null) {
                    // billingReady is set before the query starts, so the inventory listener can
                    // tell that this query was a user-started restore.
                    billingReady = true;
                    try
                    {
                        // Any failure to start the inventory query, including a busy or
                        // disconnected helper, is reported as service unavailable.
                        billingHelper.queryInventoryAsync(true, fileNames, inventoryListener);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.action_recommend_us:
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

                if (!isPaidUser) {
                    canUpgrade = settings.isFileCanceled();
                    analyticsEnabled = settings.isFileInProcess();
                    }
                // Same one-conversion-at-a-time gate as the cloud-files item.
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
                                            // Code 204 resumes at the in-app file chooser after
                                            // the grant, even for all-conversions buyers.
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 204);

                                            dialog1.dismiss();
                                        }
                                    });
                        } else {
                            // All-conversions buyers get the system picker with multi-select,
                            // limited to local files. Everyone else gets the in-app chooser, whose
                            // result comes back under code 104.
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

        // Every handled item still falls through to the superclass, so this method returns
        // whatever the superclass returns, not true.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Show Actionbar overflow menu icons
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            // The class is matched by its simple name, and the method is reached through
            // reflection because setOptionalIconsVisible is not public API. Any failure only logs
            // an error, and the menu then shows without icons.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(

                            "setOptionalIconsVisible", Boolean.TYPE);

                    m.setAccessible(true);

                    m.invoke(menu, true);

                } catch (Exception e) {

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
        // Request codes map back to where they were issued: 200 from handleIncomingIntent, 204
        // from the device-files item, 205 from the cloud-files item. 201 and 206 are handled here
        // but requested elsewhere. An unknown code falls through and does nothing.
        switch (requestCode) {
            case 200:
                // An empty grantResults array means the request was interrupted, so it is treated
                // as denied rather than indexed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMenu();
                    // If an earlier 201 denial set the get-files-from-directory flag, the
                    // directory scan runs now. The flag is cleared only after the scan and UI
                    // refresh.
                    if (settings.isGetFilesFromDirectory()) {
                        checkFilesInDirectory();
                        updateUI();
                        settings.setGetFilesFromDirectory(false);
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            case 204:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkFilesInDirectory();
                    settings.setGetFilesFromDirectory(false);
                    updateUI();
                } else {
                    // A denial records that the directory scan is still pending, so a later grant
                    // under code 200 can run it.
                    settings.setGetFilesFromDirectory(true);
                    Toast.makeText(MainActivity.this, getString(R.string.permission_denied_on_create), Toast.LENGTH_LONG).show();
                }
                break;
            case 206:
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
        super.onStart();
        Crashlytics.log("MainActivity onStart()");

        // State is reloaded on every start, because settings may have changed in another activity.
        sortByDate = settings.isSortByName();
        isPaidUser = settings.isUserSubscribed();

        // Receivers are registered here and unregistered in onStop, so they are active only while
        // the screen is visible.
        registerReceivers();
        hideMenu();

        TransferState transfers = TransferState.getInstance(this);
        transfers.reload();

        // Files whose status is missing are reset. The list is saved only when something changed.
        boolean fixed = ConversionUtils.resetMissingStatus(TransferState.getInstance(this).getFiles());
        if (fixed) {
            settings.saveFileList(TransferState.getInstance(this).getFiles());
            settings.getFilesInQueue();
        }

        updateUI();
        // A poll is scheduled on each start so that queued conversions are checked even without a
        // broadcast.
        ConversionJob.scheduleOnePoll(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log("MainActivity onStop()");
        unregisterReceivers();
    }


    /**
     * Handles clip data of the launch intent, asking for the storage permission first when needed.
     */
    private void handleIncomingIntent() {
        try {
            // Works on a copy of the launch intent, so the intent returned by getIntent is not
            // modified.
            Intent intentCopy = new Intent(getIntent());
            // Only launches that carry clip data are handled. Anything else returns at once.
            if (intentCopy.getClipData() == null) {
                return;
            }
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
                }
             else {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        // Code 200 resumes after the grant by showing the menu. The clip data
                        // itself is not processed again on that path.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                    } else {
                        // Passes the intent to the overload that takes an Intent, which processes
                        // the clip data once permission is in place.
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




}
