package com.cyvetix.publishertopdf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private PersistantStorage mPersistantStorage;
    private IabHelper mHelper;
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;
    private AlertDialog mAlertDialogConversionsInfo;


    private ArrayList<FileItem> mFileItemsForUpload;


    /*
    * This method returns if an input file format can be managed by our app in free or paid mode
    * For this purpose all extensions we manage are listed
    * */
    public boolean isInputFileFormatSupported(String extension) {
        switch (extension.toLowerCase()) {
            case "pptx":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "ppt":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "pps":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "docx":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "doc":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "xls":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "xlsx":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "odt":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "odp":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "ods":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "bmp":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "jpg":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "jpeg":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "gif":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "png":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "tiff":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "tif":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "log":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "txt":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "pdf":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "xps":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "mht":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "mhtml":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "rtf":
                if(mPersistantStorage.areAllConversionsPurchased()){
                    return true;
                } else {
                    return false;
                }
            case "pub":
                return true;
            default:
                return false;
        }
    }

    public void showPDFtoConvertDialog() {
        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
        final View view = factory.inflate(R.layout.conversion_type_dialog, null);

        final LinearLayout wordConversion = (LinearLayout) view.findViewById(R.id.word_conversion);
        final LinearLayout excelConversion = (LinearLayout) view.findViewById(R.id.excel_conversion);
        final LinearLayout powerpointConversion = (LinearLayout) view.findViewById(R.id.powerpoint_conversion);
        final LinearLayout imageConversion = (LinearLayout) view.findViewById(R.id.image_conversion);
        final LinearLayout autocadConversion = (LinearLayout) view.findViewById(R.id.autocad_conversion);
        final LinearLayout textConversion = (LinearLayout) view.findViewById(R.id.text_conversion);

        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(view).create();
        dialog.show();

        wordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("PDF2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DOC");
                }

                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        excelConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("PDF2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2XLS");
                }
                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        powerpointConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("PDF2PPTX");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2PPTX");
                }
                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        imageConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("PDF2JPEG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2JPEG");
                }

                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        autocadConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("PDF2DWG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DWG");
                }

                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        textConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("PDF2TXT");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2TXT");
                }

                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });
    }


    public void showToPDFConvertDialog() {

        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
        final View view = factory.inflate(R.layout.conversion_type_dialog_2pdf, null);

        final LinearLayout typeConversion = (LinearLayout) view.findViewById(R.id.word_conversion);
        final ImageView inputIcon = (ImageView) view.findViewById(R.id.input_conversion_icon);
        final ImageView checkIcon = (ImageView) view.findViewById(R.id.conversion_check_icon_2pdf);
        final ImageView lockIcon = (ImageView) view.findViewById(R.id.conversion_lock_icon_2pdf);
        final TextView conversionPriceText = (TextView) view.findViewById(R.id.conversion_price_text_2pdf);
        final TextView conversionTypeText = (TextView) view.findViewById(R.id.conversion_type_text);
        final TextView conversionTypeSubtitle = (TextView) view.findViewById(R.id.conversion_type_subtitle);


        inputIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceIdFromInputExtension(mFileItemsForUpload.get(0))));
        conversionTypeText.setText(Utils.getConversionNameFromInputExtension(mFileItemsForUpload.get(0), MainActivity.this));

        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(view).create();
        dialog.show();

        checkIcon.setVisibility(View.VISIBLE);
        lockIcon.setVisibility(View.GONE);
        conversionPriceText.setVisibility(View.GONE);
        conversionTypeSubtitle.setText(getString(R.string.unlocked_conversion));

        typeConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType(Utils.getLocalConversionFromInputExtension(mFileItemsForUpload.get(0)));
                }

                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });
    }

    public void showPublisherConversionsDialog() {
        // We have a dialog with the list of publisher to pdf and word conversions
        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
        final View view = factory.inflate(R.layout.conversion_type_dialog_for_pub, null);


        final LinearLayout pubToPDFLayout = (LinearLayout) view.findViewById(R.id.pub_to_pdf_conversion);
        final LinearLayout pubToWordLayout = (LinearLayout) view.findViewById(R.id.pub_to_word_conversion);


        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(view).create();
        dialog.show();

        pubToPDFLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("PUB2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

        pubToWordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("CC-PUB2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("CC-PUB2DOC");
                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });
    }

    public void showXPSConversionsDialog() {
        // We have a dialog with the list of xps to pdf, docx, excel and powerpoint conversions
        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
        final View view = factory.inflate(R.layout.conversion_type_dialog_for_xps, null);


        final LinearLayout xpsToPDFLayout = (LinearLayout) view.findViewById(R.id.xps_to_pdf_conversion);
        final LinearLayout xpsToWordLayout = (LinearLayout) view.findViewById(R.id.xps_to_word_conversion);
        final LinearLayout xpsToExcelLayout = (LinearLayout) view.findViewById(R.id.xps_to_excel_conversion);
        final LinearLayout xpsToPowerPointLayout = (LinearLayout) view.findViewById(R.id.xps_to_powerpoint_conversion);


        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(view).create();
        dialog.show();

        xpsToPDFLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("XPS2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PDF");
                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

        xpsToWordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("XPS2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2DOC");
                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

        xpsToExcelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("XPS2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2XLS");
                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

        xpsToPowerPointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {

                    mFileItemsForUpload.get(i).setConversionType("XPS2PPT");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PPT");
                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });
    }

    public void showFreeConversionsDialog() {
        // We have a dialog that offers paid fast conversions or free slow conversions
        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
        final View view = factory.inflate(R.layout.free_conversion_layout2, null);


        final LinearLayout FastConversionsLayout = (LinearLayout) view.findViewById(R.id.fast_conversions_layout);
        final LinearLayout SlowConversionsLayout = (LinearLayout) view.findViewById(R.id.slow_conversions_layout);
        final TextView mItemPriceTextView = (TextView) view.findViewById(R.id.item_price_textview);
        final TextView mItemFreeTextView = (TextView) view.findViewById(R.id.item_free_textview);


        if(ConversionDataCenter.get(MainActivity.this).getFastConversionPrice() != null) {
            mItemPriceTextView.setVisibility(View.VISIBLE);
            mItemPriceTextView.setText("(" + ConversionDataCenter.get(MainActivity.this).getFastConversionPrice() + ")");
            mItemFreeTextView.setVisibility(View.VISIBLE);
        }


        mAlertDialogConversionsInfo = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(view).create();
        mAlertDialogConversionsInfo.show();

        FastConversionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mHelper != null && mHelper.mSetupDone) {
                        mHelper.launchPurchaseFlow(MainActivity.this, "com.cyvetix.publishertopdf.lifetime", 202,
                                mPurchaseFinishedListener, null);
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Purchase", "Free dialog"));
                    } else {
                        mHelper.startSetup(mOnIabSetupFinishedListener);
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }
                mAlertDialogConversionsInfo.dismiss();
            }
        });

        SlowConversionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFileUpload();
                mAlertDialogConversionsInfo.dismiss();

            }
        });

    }


    public void showBusinessExtensionDialog() {

        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
        final View view = factory.inflate(R.layout.new_in_app_purchase_dialog, null);


        final ImageView shoppingIcon = (ImageView) view.findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        final TextView priceBETextView = (TextView) view.findViewById(R.id.all_conversinos_pack_offer_price);
        final CardView beOffer  = (CardView) view.findViewById(R.id.all_conversinos_pack_offer);

        if(ConversionDataCenter.get(MainActivity.this).getAllConversionsPrice() != null) {
            shoppingIcon.setVisibility(View.GONE);
            priceBETextView.setVisibility(View.VISIBLE);
            priceBETextView.setText(ConversionDataCenter.get(MainActivity.this).getAllConversionsPrice());
        } else {
            shoppingIcon.setVisibility(View.VISIBLE);
            priceBETextView.setVisibility(View.GONE);
        }

        mAlertDialogConversionsInfo = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(view).setPositiveButton("Dismiss", null).create();
        mAlertDialogConversionsInfo.show();

        // Remember that the business extension offer has been shown
        mPersistantStorage.storeBusinessExtenstionShowed(true);

        beOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                mAlertDialogConversionsInfo.dismiss();
            }
        });
    }

    public void fileOpened() {
        // Store that a file has been opened
        mPersistantStorage.storeFileOpened(true);
    }


}
