package com.cyvetix.publishertopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IabHelper;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.FileViewHolder;
import com.cyvetix.publishertopdf.model.ImageStorage;
import com.cyvetix.publishertopdf.model.TransferState;
import com.cyvetix.publishertopdf.pdfcreation.PDFCreationJob;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private AlertDialog dialog;
    private ArrayList<String> fileNames;
    private ArrayList<ConversionJob> selectedFiles;
    private Uri fileUri;
    private AppPreferences settings;
    private FrameLayout contentContainer;
    private LinearLayout containerLayout;
    private RecyclerView recyclerView;
    private ImageView addFileButton;
    private IabHelper billingHelper;
    private IapManager iapManager;
    private boolean billingReady;
    private boolean initialized;
    // true when the cropped image goes to PDF, false when it goes to Word
    private boolean cropForPdf;
    private LinearLayout emptyView;

    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver uploadProgressReceiver;
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver conversionReceiver;
    private BroadcastReceiver conversionDoneReceiver;
    private BroadcastReceiver discountReceiver;
    private BroadcastReceiver progressStartReceiver;

    //Remote config
    private FirebaseRemoteConfig remoteConfig;

    //Dialogs
    private AlertDialog progressDialog;
    private AlertDialog infoDialog;

    private TextView cloudLabel;
    private TextView statusLabel;

    private int qualitySetting = 1;
    private int pageCount = 1;
    private boolean busy;

    private boolean discountPending;
    private boolean fcDiscountPending;
    private AlertDialog conversionDialog;

    private FrameLayout circularFrame;

    private FrameLayout bannerContainer3;
    private int retryCount = 0;


    // Creates the broadcast receivers used by the activity
    private void initReceivers() {

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                updateUI2();
                String status = intent.getStringExtra("intent_status");
                // Only the "slow_conversion_start" status swaps the progress and conversion
                // dialogs for the animated slow-conversion dialog; any other status just refreshes
                // the list.
                if (status!= null && status.equals("slow_conversion_start")) {
                    if(progressDialog!= null ) {
                        progressDialog.dismiss();
                    }
                    if(conversionDialog!= null){
                        conversionDialog.dismiss();
                    }
                    LayoutInflater dialogInflater = LayoutInflater.from(MainActivity.this);
                    View view2 = dialogInflater.inflate(R.layout.slow_conversion_dialog, null);

                    FrameLayout frame1 = (FrameLayout)view2.findViewById(R.id.circular_shape1);
                    FrameLayout frame2 = (FrameLayout)view2.findViewById(R.id.circular_shape2);
                    FrameLayout frame3 = (FrameLayout)view2.findViewById(R.id.circular_shape3);

                    Animation startAnimation1 = AnimationUtils.loadAnimation(MainActivity.this,R.anim.scaleupandfade); // You can use any XML animation
                    frame1.startAnimation(startAnimation1);

                    Animation startAnimation2 = AnimationUtils.loadAnimation(MainActivity.this,R.anim.scaleupandfade2); // You can use any XML animation
                    frame2.startAnimation(startAnimation2);

                    Animation startAnimation3 = AnimationUtils.loadAnimation(MainActivity.this,R.anim.scaleupandfade2); // You can use any XML animation
                    frame3.startAnimation(startAnimation3);

                    // Replaces progressDialog, so its OK button dismisses this dialog, and a later
                    // dismiss elsewhere hides this dialog as well.
                    progressDialog = new AlertDialog.Builder(MainActivity.this,R.style.AppCompatAlertDialogStyle)
                            .setView(view2)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
            public void onReceive(Context arg0, Intent intent) {
                updateUI2();
                String status = intent.getStringExtra("intent_status");

                boolean failed = status != null && status.equals("failed");

                // Marks the ordered broadcast as handled with RESULT_CANCELED so a later receiver
                // in the chain can tell the activity took it.
                setResultCode(Activity.RESULT_CANCELED);

                // The rate dialog is only offered when no conversion dialog is on screen, so the
                // two never stack.
                if(conversionDialog == null || !conversionDialog.isShowing()) {
                    // Asks for a rating only after a successful conversion, and only every fifth
                    // time: counter values 5, 10, 15 show it, 6 through 9 do not.
                    if (!failed && !TransferState.getInstance(MainActivity.this).isConversionEnabled() && settings.getCounterRateUsDialog() % 5 == 0) {
                        showRateDialog();
                    }

                }
                // Cleared after the check above, so the check reads the flag as it stood when the
                // conversion finished.
                TransferState.getInstance(MainActivity.this).setConversionEnabled(false);


            }
        };


        //----------------------- BROADCAST RECEIVERS

        conversionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                updateUI2();

                setResultCode(Activity.RESULT_CANCELED);

                // Without billing the user gets a non-cancellable dialog; the notification flag is
                // reset only when OK is pressed, or at once when billing is available.
                if(!ConversionUtils.isBillingAvailable(MainActivity.this)){
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this,R.style.AppCompatAlertDialogStyle)
                            .setView(R.layout.network_connection_dialog)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    settings.setNetworkNotificationShown(false);
                                }
                            })
                            .show();

                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                }else {
                    settings.setNetworkNotificationShown(false);
                }

            }
        };


        uploadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {

                 // Upload progress is routed by job id, so only rows whose ConversionJob carries
                 // the same id are updated; a job whose id is still " " (see assignJobIds) never
                 // matches.
                 String jobId = intent.getStringExtra("progress_job_id");
                 if(jobId!= null){

                     // Looks each entry up again through TransferState on every pass, so a
                     // receiver that fires after the list has changed reads the current list
                     // rather than a stale copy.
                     for(int i = 0; i < TransferState.getInstance(MainActivity.this).getFiles().size(); i++){
                         if(jobId.equals(TransferState.getInstance(MainActivity.this).getFiles().get(i).getJobId())) {
                             // The holder is null while the row is off screen or not yet bound, so
                             // the update is skipped for that row instead of touching a recycled
                             // view.
                             FileViewHolder holder = TransferState.getInstance(MainActivity.this).getFiles().get(i).getViewHolder();
                             if(holder != null){
                                 // Integer.valueOf throws NumberFormatException when
                                 // "progress_status" is missing or not a number; nothing in this
                                 // receiver catches it.
                                 holder.secondaryProgressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                                 TransferState.getInstance(MainActivity.this).setStatus(Integer.valueOf(intent.getStringExtra("progress_status")));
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

                String jobId = intent.getStringExtra("progress_job_id");
                if(jobId!= null){

                    for(int i = 0; i < TransferState.getInstance(MainActivity.this).getFiles().size(); i++){
                        if(jobId.equals(TransferState.getInstance(MainActivity.this).getFiles().get(i).getJobId())) {
                            FileViewHolder holder = TransferState.getInstance(MainActivity.this).getFiles().get(i).getViewHolder();
                            if(holder != null){
                                // Uses the "progress_status_download" extra rather than
                                // "progress_status", and records the value through setProgress, so
                                // upload and download progress are stored separately.
                                holder.secondaryProgressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                                TransferState.getInstance(MainActivity.this).setProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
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

                // The whole lookup is wrapped so a malformed progress value or a null holder field
                // is logged to Crashlytics instead of crashing the receiver.
                try {
                    String jobId = intent.getStringExtra("progress_job_id");
                    if (jobId != null) {

                        for (int i = 0; i < TransferState.getInstance(MainActivity.this).getFiles().size(); i++) {
                            if (jobId.equals(TransferState.getInstance(MainActivity.this).getFiles().get(i).getJobId())) {

                                // Refreshes the list before reading the holder so the row for this
                                // job is bound and visible when its bar is reset.
                                MainActivity.this.updateUI2();
                                FileViewHolder holder = TransferState.getInstance(MainActivity.this).getFiles().get(i).getViewHolder();

                                if (holder != null) {
                                    // Resets the bar from the broadcast value but always shows
                                    // "0%" as the label, whatever that value is.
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

        discountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setResultCode(Activity.RESULT_CANCELED);
                String purchase = intent.getStringExtra("discount_type");
                // "FC" discounts only apply to users without a subscription; any other type only
                // applies when the all-conversions purchase is not owned. A missing type is
                // ignored.
                if (purchase != null) {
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

    private void initRemoteConfig() {

        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings config = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(config);

        // Set default Remote Config parameter values.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // 43200 seconds is 12 hours, so a fetch within 12 hours of the last one returns cached
        // values.
        long cacheExpiration = 43200;

        // Developer mode fetches with no cache so config changes show up at once.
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
                            checkAppVersion();
                        }

                    }
                });
    }

    private void assignJobIds() {

        // The flag is cleared before the loop, so this pass runs once per request.
        settings.setAddJobId(false);
        ArrayList<ConversionJob> filesArray = TransferState.getInstance(this).getFiles();

        for(int i = 0; i < filesArray.size(); i++){
            // A job id of a single space marks a job saved before it had an id; each gets a fresh
            // unique name and is saved again under its path.
            if(filesArray.get(i).getJobId().equals(" ")){

                filesArray.get(i).setJobId(ConversionUtils.generateUniqueName());
                settings.saveFileWithPath(filesArray.get(i), filesArray.get(i).getPath());
            }
        }
        TransferState.getInstance(this).setFiles(filesArray);
    }

    private void checkPlayServices() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            int version = info.versionCode;

            // Play services count as available only from version code 9000000 up; a missing
            // package leaves the stored setting as it was.
            if(version >= 9000000){

                settings.setPlayServicesAvailable(true);

            }else{
                settings.setPlayServicesAvailable(false);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    private void checkAppVersion() {

        // Compared against the remote "app_version_publisher_to_pdf"; the dialog appears only when
        // the remote value is higher.
        int versionCode = 30000024;
        long newversion = remoteConfig.getLong("app_version_publisher_to_pdf");
            if (versionCode < newversion) {
                // Before "Later" has been pressed the dialog shows on every check; after that it
                // shows only when the counter reaches a multiple of 10, so once every tenth check.
                if(!settings.isShowLaterNewVersionsDialog()){
                    showUpdateDialog();
                }else{
                    settings.setCounterNewVersionsDialog(settings.getCounterNewVersionsDialog()+1);
                    if(settings.getCounterNewVersionsDialog() % 10 == 0){
                        showUpdateDialog();
                    }
                }
            }
    }


    private void fetchFirebaseToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                //Store the Firebase token
                settings.setToken(instanceIdResult.getToken());
                //Store the instance id once
                if(!settings.isInstanceIdStored()) {
                    settings.setInstanceId(instanceIdResult.getId());
                    settings.setInstanceIdStored(true);
                }

            }
        });
    }


    /** Dialogs **/

    public void showImageConversionDialog() {

        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View view = dialogInflater.inflate(R.layout.conversion_type_dialog_for_image, null);


        LinearLayout pubToPdf = (LinearLayout) view.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWord = (LinearLayout) view.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog d = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        d.show();


        pubToPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i< selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionType("2PDF");
                    selectedFiles.get(i).setConversionKind("IMAGE_TO_PDF");
                }

                //Check which conversion this is
                if(selectedFiles.size() <= 1 && fileUri != null){

                    try {
                        // The raw image bytes are kept in ImageStorage before cropping; a failed
                        // read is logged and cropping still starts.
                        InputStream iStream = getContentResolver().openInputStream(fileUri);
                        byte[] inputData = readStream(iStream);
                        ImageStorage.store(inputData);
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }

                    // Set before the crop activity starts so the crop result can tell whether to
                    // go to PDF or Word.
                    cropForPdf = true;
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

        pubToWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i< selectedFiles.size(); i++) {
                    // Same flow as the PDF option; only the conversion type, kind and cropForPdf
                    // differ.
                    selectedFiles.get(i).setConversionType("CC-IMG2DOC");
                    selectedFiles.get(i).setConversionKind("IMAGE_TO_WORD");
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

    public void showUpdateDialog(){

        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View view = dialogInflater.inflate(R.layout.new_version_available, null);

        dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" switches checkAppVersion to its every-tenth-check mode.
                        settings.setShowLaterNewVersionsDialog(true);
                        MainActivity.this.dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.cyvetix.publishertopdf");
                        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                        Intent chooserIntent = Intent.createChooser(appStoreIntent, getString(R.string.complete_action_using));

                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(chooserIntent, 0);
                        // queryIntentActivities on the chooser checks that something can handle
                        // it, so startActivity does not throw ActivityNotFoundException.
                        boolean isIntentSafe = activities.size() > 0;

                        if (isIntentSafe) {
                            startActivity(chooserIntent);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.no_send_activity),
                                    Toast.LENGTH_LONG).show();
                        }
                        MainActivity.this.dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    public void showPdfSettingsDialog() {

        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View view = dialogInflater.inflate(R.layout.pdf_settings, null);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group_quality);
        final RadioGroup radioGroup2 = (RadioGroup) view.findViewById(R.id.radio_group_page_size);
        dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int quality = radioGroup.getCheckedRadioButtonId();

                        if (quality == R.id.radio_button_low) {
                            qualitySetting = 2;
                        } else if (quality == R.id.radio_button_medium) {
                            qualitySetting = 1;
                        } else {
                            qualitySetting = 0;
                        }

                        int pageSize = radioGroup2.getCheckedRadioButtonId();

                        if (pageSize == R.id.radio_button_cropped_part) {
                            pageCount = 0;
                        } else if (pageSize == R.id.radio_button_letter) {
                            pageCount = 1;
                        } else {
                            pageCount = 2;
                        }

                        // The choices only apply to the scheduled PDF job; cancelling keeps the
                        // earlier qualitySetting and pageCount, which start at 1 and 1.
                        PDFCreationJob.scheduleJob(MainActivity.this, qualitySetting, pageCount, 1);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                })
                .create();


        dialog.show();
    }

}
