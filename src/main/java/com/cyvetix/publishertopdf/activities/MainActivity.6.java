package com.cyvetix.publishertopdf.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IabHelper;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.jobs.ConversionPollJob;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionOptions;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;
import com.cyvetix.publishertopdf.pdfcreation.PDFCreationJob;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.a_2;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private AlertDialog progressDialog;
    private AlertDialog purchaseDialog;

    private FrameLayout contentContainer;
    private LinearLayout emptyView;
    private ImageView iconView;
    private ImageView addFileButton;
    private FrameLayout bannerContainer;
    private FrameLayout bannerContainer2;
    private LinearLayout containerLayout;
    private AppPreferences settings;
    private ArrayList<ConversionJob> selectedFiles;
    private ArrayList<String> fileNames;

    private RecyclerView recyclerView;
    private AlertDialog conversionDialog;

    private boolean preferenceRead;
    private boolean retryEnabled = false;
    private int retryCount = 0;
    private boolean busy;
    private boolean sortByName;
    private AlertDialog infoDialog;
    private IabHelper.OnSetupFinishedListener setupFinishedListener;
    private boolean convertAfterUpgrade;
    private IapManager iapManager;

    private a_2 remoteConfig;

    /**
     * Offers the PDF-to-other-format targets. Each option stamps the same value as both conversion
     * type and conversion id on every selected file, then starts the conversion. The dialog is
     * dismissed and the list refreshed only after startConversion returns.
     */
    public void showConversionTypeDialog(){

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog, null);

        LinearLayout word = (LinearLayout) conversionTypeView.findViewById(R.id.word_conversion);
        LinearLayout excel = (LinearLayout) conversionTypeView.findViewById(R.id.excel_conversion);
        LinearLayout powerpoint = (LinearLayout) conversionTypeView.findViewById(R.id.powerpoint_conversion);
        LinearLayout image = (LinearLayout) conversionTypeView.findViewById(R.id.image_conversion);
        LinearLayout autocad = (LinearLayout) conversionTypeView.findViewById(R.id.autocad_conversion);
        LinearLayout text = (LinearLayout) conversionTypeView.findViewById(R.id.text_conversion);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        final AlertDialog d = builder.create();
        d.show();

        word.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every selected file gets the same target, so a mixed selection is converted as
                // one batch of one kind.
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2DOC");
                    selectedFiles.get(x).setConversionId("PDF2DOC");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        excel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2XLS");
                    selectedFiles.get(x).setConversionId("PDF2XLS");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        powerpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2PPTX");
                    selectedFiles.get(x).setConversionId("PDF2PPTX");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2JPEG");
                    selectedFiles.get(x).setConversionId("PDF2JPEG");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        autocad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2DWG");
                    selectedFiles.get(x).setConversionId("PDF2DWG");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("PDF2TXT");
                    selectedFiles.get(x).setConversionId("PDF2TXT");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });
    }

    /**
     * Offers the targets for PUB input. Unlike the other dialogs, the PDF option uses the generic
     * type "2PDF" with a separate id "PUB2PDF". So type and id must not be assumed equal.
     */
    public void showPubConversionDialog() {

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_pub, null);

        LinearLayout pubToPdfConversion = (LinearLayout) conversionTypeView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWordConversion = (LinearLayout) conversionTypeView.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        final AlertDialog d = builder.create();
        d.show();

        pubToPdfConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    // The type stays the generic "2PDF" while the id carries the source format.
                    // Both fields are read separately.
                    selectedFiles.get(x).setConversionType("2PDF");
                    selectedFiles.get(x).setConversionId("PUB2PDF");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        pubToWordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++) {
                    selectedFiles.get(x).setConversionType("CC-PUB2DOC");
                    selectedFiles.get(x).setConversionId("CC-PUB2DOC");
                }

                startConversion();

                d.dismiss();
                updateUI2();
            }
        });

    }

    /**
     * Same choices as showPubConversionDialog, but the Word option does not start at once. It
     * opens the purchase dialog instead. The dialog is kept in the infoDialog field so both
     * listeners dismiss the instance shown here. Calling this again replaces the field.
     */
    public void showPubBeOfferDialog() {

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_pub_be_offer, null);

        LinearLayout pubToPdfConversion = (LinearLayout) conversionTypeView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWordConversion = (LinearLayout) conversionTypeView.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        infoDialog = builder.create();
        infoDialog.show();

        pubToPdfConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("2PDF");
                    selectedFiles.get(x).setConversionId("PUB2PDF");
                }
                startConversion();
                infoDialog.dismiss();
                updateUI2();
            }
        });

        pubToWordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types are set now so the pending conversion already knows its target when it is
                // resumed after the upgrade.
                for(int x = 0; x < selectedFiles.size(); x++) {
                    selectedFiles.get(x).setConversionType("CC-PUB2DOC");
                    selectedFiles.get(x).setConversionId("CC-PUB2DOC");
                }

                // the conversion starts once the upgrade has been bought
                showNewPurchaseDialog();
                // This flag is what defers the conversion. startConversion is deliberately not
                // called on this path.
                convertAfterUpgrade = true;
                infoDialog.dismiss();
                updateUI2();

            }
        });

    }

    /**
     * Does nothing unless the preference allows the rate dialog. The shown dialog is stored in
     * conversionDialog, which every option dismisses after acting.
     */
    public void showRateDialog() {

        if(settings.isShowRateAppDialog()) {

            final View rateLayout = LayoutInflater.from(this).inflate(R.layout.rate_us_layout2, null);

            LinearLayout rateAble2docLayout = (LinearLayout) rateLayout.findViewById(R.id.rate_able2doc);
            LinearLayout contactSupportLayout = (LinearLayout) rateLayout.findViewById(R.id.contact_support_rate_dialog);
            LinearLayout notNowLayout = (LinearLayout) rateLayout.findViewById(R.id.not_now);

            conversionDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(rateLayout).show();

            rateAble2docLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showReviewDialog();

                    conversionDialog.dismiss();
                }
            });

            contactSupportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("mobile.support@app.example")));

                    Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"mobile.support@app.example"});

                    // Only the trailing punctuation of the subject differs by tier: "..." for all
                    // conversions, "." for pro, none otherwise. All-conversions is tested first,
                    // so it wins when both purchases are set.
                    if(settings.isAllConversionsPurchase()) {
                        Email.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name)
                                + " on Android...");
                    } else if(settings.isProVersionPurchase()) {
                        Email.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name)
                                + " on Android.");
                    } else {
                        Email.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name)
                                + " on Android");
                    }

                    Intent chooser = Intent.createChooser(
                            Email, getString(R.string.contact_us_via));

                    // The chooser is only started when some activity can resolve it. Otherwise a
                    // toast is shown, so the app does not crash on devices without a mail handler.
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
     * Single-option dialog for converting to PDF. The icon and text come from the first selected
     * file, so selectedFiles must be non-empty here. An empty list throws on get(0).
     */
    public void show2PdfDialog(){

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_2pdf, null);

        LinearLayout word = (LinearLayout) conversionTypeView.findViewById(R.id.word_conversion);

        ImageView inputIcon = (ImageView) conversionTypeView.findViewById(R.id.input_conversion_icon);
        ImageView checkIcon = (ImageView) conversionTypeView.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView lockIcon = (ImageView) conversionTypeView.findViewById(R.id.conversion_lock_icon_2pdf);

        TextView price = (TextView) conversionTypeView.findViewById(R.id.conversion_price_text_2pdf);
        TextView inputText = (TextView) conversionTypeView.findViewById(R.id.conversion_type_text);
        TextView typeText = (TextView) conversionTypeView.findViewById(R.id.conversion_type_subtitle);

        inputIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), ConversionUtils.getInputIcon(selectedFiles.get(0))));
        inputText.setText(ConversionUtils.getInputText(selectedFiles.get(0), this));

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        final AlertDialog d = builder.create();
        d.show();

        // The option is always shown as unlocked: check visible, lock and price hidden.
        checkIcon.setVisibility(View.VISIBLE);
        lockIcon.setVisibility(View.GONE);
        price.setVisibility(View.GONE);
        typeText.setText(getString(R.string.unlocked_conversion));

        word.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("2PDF");
                    // The id is derived from the first file only and applied to all files. A mixed
                    // selection therefore shares the first file's id.
                    selectedFiles.get(x).setConversionId(ConversionUtils.getConversionId(selectedFiles.get(0)));
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });
    }

    /**
     * Offers the XPS targets. Type and id are identical for each option.
     */
    public void showXpsDialog() {

        final View conversionTypeView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_xps, null);

        LinearLayout xpsToPdfConversion = (LinearLayout) conversionTypeView.findViewById(R.id.xps_to_pdf_conversion);
        LinearLayout xpsToWordConversion = (LinearLayout) conversionTypeView.findViewById(R.id.xps_to_word_conversion);
        LinearLayout xpsToExcelConversion = (LinearLayout) conversionTypeView.findViewById(R.id.xps_to_excel_conversion);
        LinearLayout xpsToPowerpoint = (LinearLayout) conversionTypeView.findViewById(R.id.xps_to_powerpoint_conversion);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setView(conversionTypeView);
        final AlertDialog d = builder.create();
        d.show();

        xpsToPdfConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("XPS2PDF");
                    selectedFiles.get(x).setConversionId("XPS2PDF");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        xpsToWordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("XPS2DOC");
                    selectedFiles.get(x).setConversionId("XPS2DOC");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        xpsToExcelConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("XPS2XLS");
                    selectedFiles.get(x).setConversionId("XPS2XLS");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });

        xpsToPowerpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int x = 0; x < selectedFiles.size(); x++){
                    selectedFiles.get(x).setConversionType("XPS2PPT");
                    selectedFiles.get(x).setConversionId("XPS2PPT");
                }
                startConversion();
                d.dismiss();
                updateUI2();
            }
        });
    }

    /**
     * Guards run in a fixed order. A missing network is reported first, then a null or empty
     * selection, then missing file info. Only the first file's category and extension are checked,
     * and the rest are assumed to match.
     */
    public void startConversion() {

        if(ConversionUtils.isNetworkAvailable(getApplicationContext())) {

            if (selectedFiles != null && selectedFiles.size() > 0) {

                if(selectedFiles.get(0).getConversionCategory() != null && selectedFiles.get(0).getFileExtension() != null) {

                    // Both flags are set before any work is queued, so a previous cancel cannot
                    // suppress this run.
                    settings.setFileCanceled(false);
                    settings.setFileInProcess(true);

                    // images that are not PDFs yet are turned into a PDF locally first
                    if(!selectedFiles.get(0).getConversionCategory().equals("IMAGE_TO_PDF") && !selectedFiles.get(0).getConversionCategory().equals("IMAGE_TO_WORD")
                            || selectedFiles.get(0).getFileExtension().equals("pdf")) {

                        for(int x = 0; x < selectedFiles.size(); x++) {

                            // Each file is added to both the shown files and the upload queue
                            // before being removed from settings. It therefore stays tracked in
                            // TransferState while absent from the stored lists.
                            TransferState.getInstance(this).getFiles().add(selectedFiles.get(x));
                            TransferState.getInstance(this).getUploadQueue().add(selectedFiles.get(x));

                            settings.removeFile(selectedFiles.get(x));
                            settings.clearFile(selectedFiles.get(x));
                        }

                        // The upload job is enqueued once, after all files are queued, so it sees
                        // the whole batch.
                        ConversionPollJob.enqueueUpload();

                    } else {

                        // Local PDF creation is scheduled instead of an upload; nothing is added
                        // to the upload queue on this path.
                        PDFCreationJob.scheduleJob(this, 1, 2, 1);
                    }

                    // The empty view is hidden right away, before updateUI2 recomputes visibility
                    // from the reloaded list.
                    emptyView.setVisibility(View.GONE);

                    updateUI2();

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
     * Rebuilds the list from the stored settings each time. It replaces the TransferState file
     * lists, sorts them and installs a fresh adapter. Visibility and listeners of the empty-state
     * views follow from whether the resulting list is null or empty.
     */
    public void updateUI2() {

        Crashlytics.log("MainActivity updateUI()");

        settings.getFilesInQueue();

        // Files, pending, failed and finished lists are all reloaded from settings, so
        // TransferState reflects what is stored at this moment.
        TransferState.getInstance(this).setFiles(settings.getFilesInQueue());
        TransferState.getInstance(this).setPendingFiles(settings.getOldFiles());
        TransferState.getInstance(this).onQueueChanged(settings.getFailedFiles());
        TransferState.getInstance(this).onFilesLoaded(settings.getFinishedFiles());

        // Sorting is done in place on the TransferState list, so the adapter below receives the
        // already sorted list.
        if (sortByName) {
            ArrayList<ConversionJob> files = TransferState.getInstance(this).getFiles();
            ConversionUtils.sortByName(files);
        } else {
            ArrayList<ConversionJob> files = TransferState.getInstance(this).getFiles();
            ConversionUtils.sortByDate(files);
        }

        // A new adapter is created on every refresh instead of updating the existing one.
        ConversionOptions conversionAdapter = new ConversionOptions(MainActivity.this,
                TransferState.getInstance(MainActivity.this).getFiles(), MainActivity.this);
        recyclerView.setAdapter(conversionAdapter);

        // A null list and an empty list are treated the same, both showing the empty state.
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

            // The link to the supported conversions screen is shown and clickable only for the
            // all-conversions purchase.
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
            // Listeners are cleared when files exist, so the hidden empty-state views cannot react
            // to clicks.
            addFileButton.setOnClickListener(null);
            containerLayout.setOnClickListener(null);
        }

    }
}
