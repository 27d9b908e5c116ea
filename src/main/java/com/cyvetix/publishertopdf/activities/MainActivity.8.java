package com.cyvetix.publishertopdf.activities;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.conversion.ConversionManager;
import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IabHelper;
import com.cyvetix.publishertopdf.iap.Product;
import com.cyvetix.publishertopdf.model.AppSettings;
import com.cyvetix.publishertopdf.model.ConversionTask;
import com.cyvetix.publishertopdf.model.ProductCatalog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.remoteconfig.a_2;

import java.util.ArrayList;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    // Intent Data
    private ArrayList<ConversionTask> selectedFiles;

    // Views
    private ImageView addFileButton;
    private ImageView iconView;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private FrameLayout bannerContainer2;
    private TextView statusText;

    // Flags
    private boolean isPaidUser;
    private boolean animating;
    private boolean busy;
    private boolean stateFlag = false;

    // Preference Manager
    private AppSettings settings;

    // Dialogs
    private AlertDialog dialog;
    private AlertDialog infoDialog;

    // Members
    private ArrayList<String> fileNames;
    private Uri fileUri;
    private String fileName;
    private String extension;

    private boolean analyticsEnabled;
    private a_2 remoteConfigClient;

    // helper object used to communicate with Android Billing
    private IabHelper billingHelper;
    private IabHelper.OnSetupFinishedListener purchaseListener;

    // Lifetime product
    private Product iapManager;
    public IabHelper.OnPurchaseFinishedListener lifetimeConsumeListener;

    private Product allConversionsPackProduct;
    private IabHelper.OnPurchaseFinishedListener allConversionsPurchaseListener;

    public void showNewPurchaseDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.new_in_app_purchase_dialog, null);

        ImageView shopping = promptView.findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        CardView marketingBanner = promptView.findViewById(R.id.all_conversinos_pack_offer);
        TextView textView = promptView.findViewById(R.id.all_conversinos_pack_offer_price);


        // When no price is known yet, the shopping icon is shown in place of the price text.
        if (ProductCatalog.getInstance(this).getAllConversionsPackPrice() != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(ProductCatalog.getInstance(this).getAllConversionsPackPrice());
        } else {
            shopping.setVisibility(View.VISIBLE);
        }


        // The same dialog field is reused by every dialog; the banner click below dismisses
        // whichever dialog was assigned last.
        dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(promptView)
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        /* Send analytics event */
                        ConversionManager conversionManager = new ConversionManager(MainActivity.this);
                        // The event carries the number of catalogue products as a string, for
                        // example "2" when two products are loaded.
                        String number = String.valueOf(ProductCatalog.getInstance(MainActivity.this).getProducts().size());
                        conversionManager.sendEvent("PublishertoPDF", settings.getUserId(), settings.getAppVersion(),
                                settings.getOsVersion(), "extension", settings.getEntryPoint(),
                                "popUpDialog", number, "0", settings.getCountryCode(),settings.getLanguage(),settings.getDeviceModel());
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();

        marketingBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // A purchase is launched only after billing setup has finished; otherwise
                    // setup is retried and the user is told the service is unavailable.
                    if (billingHelper != null && billingHelper.setupDone) {


                        // 203 is the request code for the all-conversions pack, and 202 below is
                        // the code for the lifetime product, so the two purchase results can be
                        // told apart.
                        billingHelper.launchPurchaseFlow(MainActivity.this, allConversionsPackProduct.getProductId(), 203, allConversionsPurchaseListener, null);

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

                // infoDialog is dismissed without a null check, so it must have been created
                // before this banner is tapped.
                infoDialog.dismiss();

            }
        });
    }

    public void showPurchaseOptions() {
        showFreeConversionDialog();
    }

    public void showFreeConversionDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.free_conversion_layout3, null);

        LinearLayout purchase = promptView.findViewById(R.id.dialog_purchase);
        TextView textView = promptView.findViewById(R.id.dialog_purchase_price);
        LinearLayout freeConversion = promptView.findViewById(R.id.dialog_free_conversion);

        if (ProductCatalog.getInstance(this).getLifetimePrice() != null) {
            textView.setText(ProductCatalog.getInstance(this).getLifetimePrice());
        }

        dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(promptView)
                .create();

        // The window background is made transparent so the layout's own shape shows as the dialog;
        // getWindow must not be null once the dialog is created.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();


        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (billingHelper != null && billingHelper.setupDone) {
                        billingHelper.launchPurchaseFlow(MainActivity.this, iapManager.getProductId(), 202, lifetimeConsumeListener, null);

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


        freeConversion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                /* Send analytics event */
                ConversionManager conversionManager = new ConversionManager(MainActivity.this);
                String number = String.valueOf(ProductCatalog.getInstance(MainActivity.this).getProducts().size());
                conversionManager.sendEvent("PublishertoPDF", settings.getUserId(), settings.getAppVersion(),
                        settings.getOsVersion(), "lifetime", settings.getEntryPoint(),
                        "popUpDialog", number, "0", settings.getCountryCode(),settings.getLanguage(),settings.getDeviceModel());

                // The analytics event is sent before conversion starts, and the dialog closes
                // after.
                startConversion();
                dialog.dismiss();

            }
        });

    }

    // Opens the dialog that matches the extension of the selected files
    public void openByExtension(String ext) {

        // Order of checks matters: the all-conversions purchase is tested before the subscription,
        // so a user with both gets the per-extension dialogs.
        if (settings.isAllConversionsPurchase()) {


            // Image extensions are compared case-insensitively, while pdf, pub and xps match only
            // all-lower or all-upper case, so "Pdf" falls through to the generic check.
            if (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") ||
                    ext.toLowerCase().equals("gif") || ext.toLowerCase().equals("giff")) {

                showImageConversionDialog();

            } else if (ext.equals("pdf") || ext.equals("pdf".toUpperCase())) {
                showConversionTypeDialog();

            } else if (ext.equals("pub") || ext.equals("pub".toUpperCase())) {
                showPubConversionDialog();
            }

            else if (ext.equals("xps") || ext.equals("xps".toUpperCase())) {
                showXpsDialog();
            } else {

                // Extensions not listed above open the to-PDF dialog only when
                // isSupportedExtension accepts them; otherwise nothing is shown.
                if (isSupportedExtension(ext, false)) {
                    show2PdfDialog();
                }
            }
        } else if (settings.hasUserSubscription()) {

            showPubBeOfferDialog();

        } else {

            // Without any purchase every task is forced to the PUB to PDF conversion, whatever its
            // extension.
            for (int i = 0; i < selectedFiles.size(); i++) {
                selectedFiles.get(i).setConversionCategory("2PDF");
                selectedFiles.get(i).setConversionType("PUB2PDF");
            }


            // The subscription branch above already handled subscribers, so this test is false
            // here and the purchase options are always shown.
            if (settings.hasUserSubscription()) {
                startConversion();
            } else {
                showPurchaseOptions();
            }
        }
    }

    public void handleIncomingIntent(Intent intent) {
        // The list is cleared before the null check, so a null intent leaves no selected files.
        selectedFiles.clear();
        if (intent != null) {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    Uri uri = clipData.getItemAt(index).getUri();
                    // With more than one shared item this is skipped, so fileUri, fileName and
                    // extension come from the single item only; for several items fileUri is set
                    // from the first in the loop below.
                    if (clipData.getItemCount() == 1) {
                        resolveUriInfo(uri);
                        fileUri = uri;
                    }
                    ConversionTask conversionTask = createConversionTask(uri, false);
                    if (conversionTask != null) {
                        selectedFiles.add(conversionTask);
                    }
                    // Without the flag only the first shared file is taken
                    if (index == 0 && !isPaidUser) {
                        fileUri = uri;
                        break;
                    }
                }
            } else {
                Uri data = intent.getData();
                fileUri = data;
                resolveUriInfo(data);
                ConversionTask conversionTask = createConversionTask(data, false);
                if (conversionTask != null) {
                    selectedFiles.add(conversionTask);
                }
            }
            // The limit check runs after collecting, so 101 shared files still build 101 tasks
            // before being rejected with the one-hundred-files message.
            if (selectedFiles.size() > 100) {
                Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG)
                        .show();
            } else if (selectedFiles.size() <= 0 || selectedFiles.get(0).getExtension() == null) {
                Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG)
                        .show();
            } else {
                String extension = selectedFiles.get(0).getExtension();
                // Starts at 1 because index 0 supplies the reference extension. A mismatch only
                // shows a toast and does not stop the loop or the call to openByExtension below.
                for (int index = 1; index < selectedFiles.size(); index++) {
                    if (!extension.equals(selectedFiles.get(index).getExtension())) {
                        Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG)
                                .show();
                    }
                }
                openByExtension(extension);
            }
        }
    }

}
