package com.cyvetix.publishertopdf.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.storage.util.files.StorageUtils;
import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.a_2;
import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private boolean menuShown;
    private boolean flagH;
    private AlertDialog progressDialog;
    private AlertDialog infoDialog;
    private AlertDialog dialog;

    private LinearLayout scanDocFabLayout;
    private TextView scanDocText;
    private a_2 remoteConfigClient;

    private static boolean openCvLoaded = false;
    private FirebaseAnalytics firebaseAnalytics;

    private ImageView iconView;
    private ImageView addFileButton;
    private LinearLayout emptyView;
    private FrameLayout contentContainer;
    private FrameLayout bannerContainer3;
    private TextView cloudLabel;
    private LinearLayout containerLayout;
    private IapManager iapManager;
    private FrameLayout circularFrame;
    private TextView statusText;
    private boolean busy;
    private boolean animating;

    private AppPreferences settings;

    /**
     * Files found in the storage directory are registered with settings, and the transfer state's
     * file list is then refreshed from the queue. Nothing happens if the directory is null; if
     * listing fails, only the refresh still runs.
     */
    public void checkFilesInDirectory2() {
        Crashlytics.log("MainActivity checkFilesInDirectory()");

        File storageDirectory = StorageUtils.getStorageDirectory(this);
        if (storageDirectory != null) {
            File[] storageDirectoryFiles = storageDirectory.listFiles();
            if (storageDirectoryFiles != null) {
                // Map each file's extension to the conversion type it came from
                for (int i = 0; i < storageDirectoryFiles.length; i++) {
                    String pRO = null;

                    // The checks run in order with no else, so the last matching extension wins. A
                    // name containing both ".pdf" and ".jpg" ends up as "PDF2JPEG". Because
                    // contains() is used instead of endsWith(), an extension anywhere in the name
                    // counts.
                    if (storageDirectoryFiles[i].getName().contains(".zip") || storageDirectoryFiles[i].getName().contains(".zip".toUpperCase())) {
                        pRO = "ZIP";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".pdf") || storageDirectoryFiles[i].getName().contains(".pdf".toUpperCase())) {
                        pRO = "2PDF";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".jpg") || storageDirectoryFiles[i].getName().contains(".jpg".toUpperCase())) {
                        pRO = "PDF2JPEG";
                    }
                    // ".docx" also contains ".doc", so both checks match. Both give the same
                    // value, so the result is the same either way. The same holds for
                    // ".xlsx"/".xls" and ".pptx"/".ppt".
                    if (storageDirectoryFiles[i].getName().contains(".docx") || storageDirectoryFiles[i].getName().contains(".docx".toUpperCase())) {
                        pRO = "PDF2DOC";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".doc") || storageDirectoryFiles[i].getName().contains(".doc".toUpperCase())) {
                        pRO = "PDF2DOC";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".xlsx") || storageDirectoryFiles[i].getName().contains(".xlsx".toUpperCase())) {
                        pRO = "PDF2XLS";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".xls") || storageDirectoryFiles[i].getName().contains(".xls".toUpperCase())) {
                        pRO = "PDF2XLS";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".pptx") || storageDirectoryFiles[i].getName().contains(".pptx".toUpperCase())) {
                        pRO = "PDF2PPTX";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".ppt") || storageDirectoryFiles[i].getName().contains(".ppt".toUpperCase())) {
                        pRO = "PDF2PPTX";
                    }
                    if (storageDirectoryFiles[i].getName().contains(".dwg") || storageDirectoryFiles[i].getName().contains(".dwg".toUpperCase())) {
                        pRO = "PDF2DWG";
                    }

                    // Only all-lowercase or all-uppercase extensions are matched. A mixed-case
                    // name such as "a.Pdf", or an unknown extension, passes a null type here.
                    settings.exportFile(storageDirectoryFiles[i], pRO);
                }
            }
            // This is refreshed even when the directory listing returned null, so the state still
            // matches the queue.
            TransferState.getInstance(this).setFiles(settings.getFilesInQueue());
        }
    }


    /**
     * Closes the menu at once, with no animation, and clears busy and menuShown. The next
     * showMenu() call then takes the opening path. The animating flag is left unchanged.
     */
    public void hideMenu() {
        if (menuShown) {
            bannerContainer3.setVisibility(View.GONE);
            contentContainer.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            cloudLabel.setVisibility(View.GONE);
            circularFrame.setVisibility(View.GONE);
            scanDocText.setVisibility(View.GONE);

            busy = false;
            menuShown = false;

            // A one-millisecond rotation snaps the add icon back to its closed angle so it matches
            // the hidden menu.
            ObjectAnimator colorFade22 = ObjectAnimator.ofFloat(iconView, "rotation", 135, 0);
            colorFade22.setDuration(1);
            colorFade22.start();

            // The empty-state view is shown only when there are no files. Tapping it closes the
            // menu.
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
     * This one method toggles the menu. When busy is false it opens the menu, and when busy is
     * true it closes it. busy is flipped at the end. While animating is true, calls are ignored
     * until the delayed runnable clears the flag.
     */
    public void showMenu() {
        if (!animating) {

            if (!busy) {

                animating = true;
                menuShown = true;

                ObjectAnimator colorFade = ObjectAnimator.ofFloat(iconView, "rotation", 0, 135);
                colorFade.setDuration(150);

                colorFade.start();

                // Dims the empty-state view behind the open menu. hideMenu() and the close path
                // set it back to full opacity.
                emptyView.setAlpha(0.25F);

                bannerContainer3.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                cloudLabel.setVisibility(View.VISIBLE);

                // Scanner entries are shown only when OpenCV has loaded. Every later animation and
                // listener for them uses the same check.
                if (openCvLoaded) {
                    circularFrame.setVisibility(View.VISIBLE);
                    scanDocText.setVisibility(View.VISIBLE);
                    scanDocFabLayout.setVisibility(View.VISIBLE);
                }

                bannerContainer3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);


                        // Multiple selection is offered only to users with premium access.
                        if (ConversionUtils.hasPremiumAccess(MainActivity.this)) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        if (settings.isAllConversionsPurchase()) {
                            intent.setType("*/*");
                        } else {
                            intent.setType("*/*");
                        }

                        // startActivityForResult would throw if no activity handles the intent, so
                        // a toast is shown instead. The result comes back with request code 101.
                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                        boolean isIntentSafe = list.size() > 0;
                        if (isIntentSafe) {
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
                    circularFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            // Runtime camera permission exists only from API 23. Before that it is
                            // granted at install, so the scanner opens directly.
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

                                    // The button listener is set after show(), because getButton()
                                    // returns the button only once the dialog is shown. Passing a
                                    // null listener to the builder, then overriding it, keeps the
                                    // dialog open until the listener dismisses it itself.
                                    dialog.show();
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The permission result is delivered with request code
                                            // 206.
                                            ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.CAMERA},
                                                    206
                                            );
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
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

                contentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Purchasers of all conversions get the system picker limited to local
                        // files (request 101). Everyone else gets the in-app chooser, whose result
                        // returns with request code 104.
                        if (settings.isAllConversionsPurchase()) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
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
                            Intent fileChooserIntent = new Intent(MainActivity.this, FileChooserListActivity.class);
                            startActivityForResult(fileChooserIntent, 104);

                            Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                    .putCustomAttribute("Doc input", "Device files"));
                            Bundle params = ConversionUtils.buildBundle("Document_input", "Device files", null, null);
                            firebaseAnalytics.logEvent("A_Use_Cases", params);

                        }

                    }
                });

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

                scaleUp = ObjectAnimator.ofPropertyValuesHolder(contentContainer, pvhX, pvhY);
                scaleUp.setDuration(0);
                scaleUp.setStartDelay(0);
                scaleUp.start();

                scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(statusText, pvhX, pvhY);
                scaleUp2.setDuration(0);
                scaleUp2.setStartDelay(0);
                scaleUp2.start();

                scaleUp3 = ObjectAnimator.ofPropertyValuesHolder(bannerContainer3, pvhX, pvhY);
                scaleUp3.setDuration(0);
                scaleUp3.setStartDelay(0);
                scaleUp3.start();

                scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(cloudLabel, pvhX, pvhY);
                scaleUp4.setDuration(0);
                scaleUp4.setStartDelay(0);
                scaleUp4.start();

                if (openCvLoaded) {
                    scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(circularFrame, pvhX, pvhY);
                    scaleUp4.setDuration(0);
                    scaleUp4.setStartDelay(0);
                    scaleUp4.start();

                    scaleUp5 = ObjectAnimator.ofPropertyValuesHolder(scanDocText, pvhX, pvhY);
                    scaleUp5.setDuration(0);
                    scaleUp5.setStartDelay(0);
                    scaleUp5.start();
                }

                // Items grow in staggered rows: the cloud row starts at 80 ms, the device row at
                // 140 ms and the scanner row at 200 ms. Each takes 200 ms.
                pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, (float) 1);
                pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, (float) 1);

                scaleUp3 = ObjectAnimator.ofPropertyValuesHolder(bannerContainer3, pvhX, pvhY);
                scaleUp3.setDuration(200);
                scaleUp3.setStartDelay(80);
                scaleUp3.start();

                scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(cloudLabel, pvhX, pvhY);
                scaleUp4.setDuration(200);
                scaleUp4.setStartDelay(80);
                scaleUp4.start();

                scaleUp = ObjectAnimator.ofPropertyValuesHolder(contentContainer, pvhX, pvhY);
                scaleUp.setDuration(200);
                scaleUp.setStartDelay(140);
                scaleUp.start();

                scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(statusText, pvhX, pvhY);
                scaleUp2.setDuration(200);
                scaleUp2.setStartDelay(140);
                scaleUp2.start();

                if (openCvLoaded) {
                    scaleUp = ObjectAnimator.ofPropertyValuesHolder(circularFrame, pvhX, pvhY);
                    scaleUp.setDuration(200);
                    scaleUp.setStartDelay(200);
                    scaleUp.start();

                    scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(scanDocText, pvhX, pvhY);
                    scaleUp2.setDuration(200);
                    scaleUp2.setStartDelay(200);
                    scaleUp2.start();
                }

                // The delayed runnable is the only place where animating is cleared on the opening
                // path. Until it runs, further taps on the add button are ignored.
                Handler doneHandler = new Handler(getMainLooper());
                Runnable doneRunnable = new Runnable() {
                    public void run() {
                        animating = false;
                    }
                };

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
                // Closing path: the icon rotates back and the items shrink in reverse order, the
                // scanner row first.
                ObjectAnimator colorFade = ObjectAnimator.ofFloat(iconView, "rotation", 135, 0);
                colorFade.setDuration(150);
                colorFade.start();

                animating = true;

                PropertyValuesHolder pvhX;
                PropertyValuesHolder pvhY;
                ObjectAnimator scaleUp;
                ObjectAnimator scaleUp2;
                ObjectAnimator scaleUp3;
                ObjectAnimator scaleUp4;
                ObjectAnimator scaleUp5;

                pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, (float) 0);
                pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, (float) 0);

                // With the scanner row present, the last shrink starts at 180 ms and ends at 380
                // ms (180 + 200). Without it, the last shrink starts at 120 ms and ends at 320 ms.
                if (openCvLoaded) {
                    scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(circularFrame, pvhX, pvhY);
                    scaleUp4.setDuration(200);
                    scaleUp4.setStartDelay(60);
                    scaleUp4.start();

                    scaleUp5 = ObjectAnimator.ofPropertyValuesHolder(scanDocText, pvhX, pvhY);
                    scaleUp5.setDuration(200);
                    scaleUp5.setStartDelay(60);
                    scaleUp5.start();

                    scaleUp = ObjectAnimator.ofPropertyValuesHolder(contentContainer, pvhX, pvhY);
                    scaleUp.setDuration(200);
                    scaleUp.setStartDelay(120);
                    scaleUp.start();

                    scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(statusText, pvhX, pvhY);
                    scaleUp2.setDuration(200);
                    scaleUp2.setStartDelay(120);
                    scaleUp2.start();

                    scaleUp3 = ObjectAnimator.ofPropertyValuesHolder(bannerContainer3, pvhX, pvhY);
                    scaleUp3.setDuration(200);
                    scaleUp3.setStartDelay(180);
                    scaleUp3.start();

                    scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(cloudLabel, pvhX, pvhY);
                    scaleUp4.setDuration(200);
                    scaleUp4.setStartDelay(180);
                    scaleUp4.start();
                } else {
                    scaleUp = ObjectAnimator.ofPropertyValuesHolder(contentContainer, pvhX, pvhY);
                    scaleUp.setDuration(200);
                    scaleUp.setStartDelay(60);
                    scaleUp.start();

                    scaleUp2 = ObjectAnimator.ofPropertyValuesHolder(statusText, pvhX, pvhY);
                    scaleUp2.setDuration(200);
                    scaleUp2.setStartDelay(60);
                    scaleUp2.start();

                    scaleUp3 = ObjectAnimator.ofPropertyValuesHolder(bannerContainer3, pvhX, pvhY);
                    scaleUp3.setDuration(200);
                    scaleUp3.setStartDelay(120);
                    scaleUp3.start();

                    scaleUp4 = ObjectAnimator.ofPropertyValuesHolder(cloudLabel, pvhX, pvhY);
                    scaleUp4.setDuration(200);
                    scaleUp4.setStartDelay(120);
                    scaleUp4.start();
                }

                Handler doneHandler = new Handler(getMainLooper());
                Runnable doneRunnable = new Runnable() {
                    public void run() {
                        // Listeners are removed before the views are hidden, so tapping a
                        // collapsed item does nothing.
                        contentContainer.setOnClickListener(null);
                        bannerContainer3.setOnClickListener(null);
                        scanDocText.setOnClickListener(null);

                        contentContainer.setVisibility(View.GONE);
                        bannerContainer3.setVisibility(View.GONE);
                        circularFrame.setVisibility(View.GONE);
                        animating = false;
                        menuShown = false;

                        // Once the menu has closed, the empty state is shown only if no files are
                        // queued. In that case the add button reopens the menu, and purchasers
                        // also get the supported-conversions link.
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
                            // When files exist, the empty-state listeners are cleared so the
                            // hidden views do not react to taps.
                            emptyView.setVisibility(View.GONE);
                            addFileButton.setOnClickListener(null);
                            containerLayout.setOnClickListener(null);
                        }
                    }
                };

                // The close runnable waits until the last shrink has finished before hiding the
                // views: 380 ms with the scanner row, 320 ms without. Purchasers wait an extra 60
                // ms.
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
            // busy is flipped even while the close runnable is still pending. It is animating, not
            // busy, that blocks a re-entry during the animation.
            busy = !busy;
        }
    }

    /**
     * Only marks a file as opened in the preferences. No list is reloaded here.
     */
    public void refreshDocuments() {
        settings.setFileOpened(true);
    }


}
