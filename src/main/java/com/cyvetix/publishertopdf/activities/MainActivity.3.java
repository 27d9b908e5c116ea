package com.cyvetix.publishertopdf.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IabHelper;
import com.cyvetix.publishertopdf.iap.IabResult;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.iap.Inventory;
import com.cyvetix.publishertopdf.iap.Purchase;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.a_2;

import app.conversion.ConversionManager;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private static boolean openCvLoaded;

    private AppPreferences settings;

    private boolean busy;

    private FirebaseAnalytics firebaseAnalytics;
    private a_2 remoteConfig;
    private boolean analyticsEnabled;

    private IabHelper.OnSetupFinishedListener purchaseListener;
    public IabHelper.InventoryListener inventoryListener;

    public IabHelper.OnPurchaseFinishedListener lifetimeConsumeListener;
    private IabHelper.OnPurchaseFinishedListener allConversionsPurchaseListener;

    private IabHelper billingHelper;
    private IapManager iapManager;
    private IapManager allConversionsPackProduct;

    // Product ids queried from the store
    private ArrayList<String> fileNames;

    private boolean billingReady;
    private boolean convertAfterUpgrade;

    private boolean animating;
    private AlertDialog dialog;
    private AlertDialog infoDialog;

    // UI references
    private FrameLayout bannerContainer3;
    private String extension;
    private RecyclerView recyclerView;

    private TextView statusText;
    private TextView cloudLabel;

    private String mimeType;
    private String fileName;


    private void checkStoragePermission() {
        if (settings.isGetFilesFromDirectory()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if((ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)){
                    checkFilesInDirectory2();
                    settings.setGetFilesFromDirectory(false);
                }
                else {
                    // Inflate the dialog
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    View dialogView = inflater.inflate(R.layout.storage_dialog_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setView(dialogView)
                            .setPositiveButton(getString(R.string.ok_i_understand), null);

                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();

                    Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        201);
                            alertDialog.dismiss();
                        }
                    });
                }

            } else {
                checkFilesInDirectory2();
                settings.setGetFilesFromDirectory(false);
            }
        }
        if(settings.isAddJobId()){
            assignJobIds();
        }
    }

    private void logOpenCvSupport() {
        if (openCvLoaded) {
            Answers.getInstance().logCustom(new CustomEvent("OpenCV")
                    .putCustomAttribute("Supported", "Yes"));

            firebaseAnalytics.a("A_OpenCV", ConversionUtils.buildBundle("Supported", "Yes", null, null));
        } else {
            Answers.getInstance().logCustom(new CustomEvent("OpenCV")
                    .putCustomAttribute("Supported", "No"));

            firebaseAnalytics.a("A_OpenCV", ConversionUtils.buildBundle("Supported", "No", null, null));
        }
    }

    /**
     * Sets up in-app billing and its listeners.
     */
    private void setupBilling() {

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new IabHelper(this.getApplicationContext(), base64EncodedPublicKey);

        purchaseListener = new IabHelper.OnSetupFinishedListener() {

            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        billingHelper.queryInventory(true, fileNames, inventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        try {
            billingHelper.startSetup(purchaseListener);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }

        inventoryListener = new IabHelper.InventoryListener() {

            @Override
            public void onInventoryLoaded(IabResult result, Inventory inventory) {

                if (inventory != null) {
                    new RestorePurchasesTask().execute(inventory);
                }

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

                    if (inventory.hasPurchase("com.cyvetix.publishertopdf.batch_conversions"))
                        settings.setBatchConversionsPurchase(true);
                    else
                        settings.setBatchConversionsPurchase(false);


                    if (billingReady) {

                        billingReady = false;

                        startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                    }
                }
            }
        };


        lifetimeConsumeListener = new IabHelper.OnPurchaseFinishedListener() {

            @Override
            public void onPurchaseFinished(IabResult result, Purchase info) {

                ConversionManager conversionManager = new ConversionManager(MainActivity.this);
                String filesToConvert = String.valueOf(TransferState.getInstance(MainActivity.this).getFiles().size());

                if (result.isFailure()) {
                    if (result.getResponse() == 7) {
                        Toast.makeText(MainActivity.this, ConversionUtils.getPurchaseTitle(iapManager.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();

                        handlePurchase(iapManager.getSku());

                        startConversion();

                    } else if (result.getResponse() == -1005) {
                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "lifetime",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "0", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                    } else {
                        conversionManager.sendPurchaseOffer("PublishertoPDF", settings.getInstanceId(), settings.getUserDeviceModel(), settings.getOsVersion(), "lifetime",
                                settings.getOfferType(), "popUpDialog", filesToConvert, "0", settings.getLifetimeVersion(), settings.getExtensionVersion(),
                                settings.getCurrency());

                        TransferState.getInstance(MainActivity.this).notifyFileChanged((ConversionJob) null);
                    }
                } else {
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

        allConversionsPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {

            @Override
            public void onPurchaseFinished(IabResult result, Purchase info) {

                ConversionManager conversionManager = new ConversionManager(MainActivity.this);
                String filesToConvert = String.valueOf(TransferState.getInstance(MainActivity.this).getFiles().size());

                if (result.isFailure()) {
                    if (result.getResponse() == 7) {

                        Toast.makeText(MainActivity.this, ConversionUtils.getPurchaseTitle(allConversionsPackProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        grantBusinessExtension(allConversionsPackProduct.getSku());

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


    private void buildProductIds() {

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

        for (int i = 1; i < 16; i++) {

            fileNames.add("com.cyvetix.publishertopdf.lifetime_" + i);
        }

        for (int i = 1; i < 11; i++) {

            fileNames.add("com.cyvetix.publishertopdf.businessextension_" + i);
        }
    }
}
