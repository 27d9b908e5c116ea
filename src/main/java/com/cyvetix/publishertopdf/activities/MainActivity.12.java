package com.cyvetix.publishertopdf.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.conversion.ConversionManager;
import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.iap.Inventory;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.ImageStorage;
import com.cyvetix.publishertopdf.model.TransferState;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
{
    private String mimeType;
    private String extension;
    private boolean billingReady;
    private FirebaseAnalytics firebaseAnalytics;
    private IapManager iapManager;
    private IapManager allConversionsPackProduct;
    private RecyclerView recyclerView;
    private AlertDialog progressDialog;
    private boolean discountPending;
    private AppPreferences settings;
    private boolean convertAfterUpgrade;
    private LinearLayout emptyView;
    private boolean optionEnabled;
    private ArrayList<String> fileNames;
    private ImageView iconView;
    private boolean busy;
    private TextView cloudLabel;
    private TextView statusText;

    public void handleImageUri(Uri uri)
    {
        hideMenu();
        statusText.setVisibility(View.GONE);
        cloudLabel.setVisibility(View.GONE);
        busy = false;

        // Reset the rotation of the status icon.
        ObjectAnimator anim = ObjectAnimator.ofFloat(iconView, "rotation", 135, 0);
        // A 1 ms duration makes the icon snap from 135 back to 0 degrees with no visible
        // animation.
        anim.setDuration(1);
        anim.start();

        if(uri != null)
        {
            try
            {
                // A failed read is only logged; the crop step below still runs with the same uri.
                ImageStorage.save(readStream(getContentResolver().openInputStream(uri)));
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
                Toast.makeText(MainActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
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
     * Reads until end of stream and returns every byte in memory; an empty stream gives an empty
     * array. The stream is not closed here.
     */
    public byte[] readStream(InputStream inputStream) throws IOException
    {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how many bytes were read to write them to the byteBuffer
        int len = 0;
        // read returns -1 only at end of stream; a 0-byte read writes nothing and loops again.
        while ((len = inputStream.read(buffer)) != -1)
        {
            byteArrayOutputStream.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteArrayOutputStream.toByteArray();
    }


    public void grantBusinessExtension(String productId)
    {
        // Only these fourteen product IDs unlock the all-conversions purchase; any other ID leaves
        // the setting unchanged. A null productId throws here.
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
            settings.setAllConversionsPurchase(true);
        }
    }

    /**
     * The inner class keeps a reference to the activity while it runs in the background;
     * onPostExecute checks isDestroyed before touching the UI.
     */
    @SuppressLint("StaticFieldLeak")
    private class RestorePurchasesTask extends AsyncTask<Inventory, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Inventory... inventories)
        {
            // Send the device, Android version and lifetime price once.
            if(settings.isGetConfigurationForMl())
            {
                String deviceName = ConversionUtils.getDeviceName();
                String androidVersion = String.valueOf(Build.VERSION.SDK_INT);

                // Only the first inventory passed to execute is used; calling execute with none
                // throws here before the flag is cleared.
                String lifetimePrice = inventories[0].getProduct("com.cyvetix.publishertopdf.lifetime").getPrice();

                // The configuration request is skipped when the price is null, empty or a single
                // space; the flag below is still cleared, so it is not retried.
                if(lifetimePrice != null && !lifetimePrice.equals("") && !lifetimePrice.equals(" "))
                {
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
                    // Both stored versions must parse as integers, otherwise parseInt throws and
                    // the catch below leaves the previously assigned products in place.
                    String iapSkuId = ConversionUtils.getLifetimeSkuId(Integer.parseInt(settings.getLifetimeVersion()));
                    iapManager = inventories[0].getProduct(iapSkuId);
                    String allConversionsSkuId = ConversionUtils.getBusinessSkuId(Integer.parseInt(settings.getExtensionVersion()));
                    allConversionsPackProduct = inventories[0].getProduct(allConversionsSkuId);
                }
                else
                {
                    iapManager = inventories[0].getProduct("com.cyvetix.publishertopdf.lifetime_10");
                    allConversionsPackProduct = inventories[0].getProduct("com.cyvetix.publishertopdf.businessextension_10");
                }

                // If either product is missing from the inventory, getSku throws here and the
                // catch logs it, so neither value is stored.
                TransferState.getInstance(MainActivity.this).setCurrentPath(iapManager.getSku());
                TransferState.getInstance(MainActivity.this).setToken(allConversionsPackProduct.getSku());
            }
            catch(Exception npe)
            {
                Crashlytics.logException(npe);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The dialog shows once: only after a file was opened, without the all-conversions
            // purchase, and while the activity still exists, because showing a dialog on a
            // destroyed activity fails.
            if(settings.isFileOpened() && !settings.isAllConversionsPurchase()
            && !settings.isBusinessExtensionShowed() && !isDestroyed())
            {
                convertAfterUpgrade = false;
                showNewPurchaseDialog();
                // Marked as shown right after showing, so later restores skip the dialog.
                settings.setBusinessExtensionShowed(true);
            }
        }
    }
}
