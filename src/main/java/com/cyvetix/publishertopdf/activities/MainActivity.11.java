package com.cyvetix.publishertopdf.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.cyvetix.publishertopdf.model.ImageStorage;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    // variable declarations
    private TextView statusText;
    private TextView cloudLabel;
    private ImageView iconView;
    private String sourceName = null;
    private String fileName = null;
    private String extension = null;
    private String mimeType = null;
    private boolean busy = false;
    private AlertDialog dialog;
    private AppPreferences settings;
    private IapManager iapManager;
    private FirebaseAnalytics firebaseAnalytics;
    private AlertDialog progressDialog;

    /**
     * Build appropriate conversion job object when a valid URI is provided.
     * Invalid URI causes an error.
     */
    public ConversionJob buildConversion(Uri sourceUri, String userPassword, boolean stripJpegFlag) {
        // a null URI cannot be handled
        if(sourceUri != null) {
            // Jobs are only built when billing is available; otherwise the user is told there is
            // no connection and null is returned.
            boolean playFlag = ConversionUtils.isBillingAvailable(MainActivity.this);
            if(playFlag) {
                // try to determine the MIME Type and extension belonging to sourceUri
                // this can fail and return null in both cases
                // sometimes only MIME Type is returned without the extension - handle that too
                mimeType = getContentResolver().getType(sourceUri);
                // getExtensionFromMimeType is given a possibly null MIME type and returns null for
                // it, so the URL-based lookup below is the fallback.
                extension = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(mimeType);
                if(extension == null) extension = MimeTypeMap
                        .getFileExtensionFromUrl(sourceUri.toString());
                // The MIME type is filled from the extension only when the resolver gave none, so
                // a type reported by the provider always wins.
                if((mimeType == null) && (extension != null)) mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension);

                // create generic 'ConversionJob' - details will be filled later
                ConversionJob myConversion = new ConversionJob();
                // Every job built here is created with type 1.
                myConversion.setType(1);
                // set mime type if possible
                myConversion.setMimeType(mimeType);
                // set extension if possible
                myConversion.setExtension(extension);

                // set initial conversion status
                myConversion.setStatus("RUNNING");

                // generate unique ID
                myConversion.setUniqueId(UUID.randomUUID().toString());

                // record the Uri we are starting with (before conversion) as a string
                myConversion.setSourceUri(sourceUri.toString());

                // get more details from the system content provider for more details.
                // gather information about file name based on URI and system Content Provider
                Cursor returnCursor = null;
                try {
                    returnCursor = getContentResolver().query(sourceUri, null, null,
                            null, null, null);
                    if((returnCursor != null) && returnCursor.moveToFirst()) {
                        int displayNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // getColumnIndex returns -1 when the provider has no such column. The
                        // exception getString or isNull then throws is swallowed by the catch
                        // below, so the fields set so far are kept.
                        fileName = returnCursor.getString(displayNameIndex);
                        myConversion.setFileName(fileName);
                        String sizeTemp;
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        if(!returnCursor.isNull(sizeIndex)) {
                            sizeTemp = returnCursor.getString(sizeIndex);
                            myConversion.setFileSize(sizeTemp);
                        }
                        // if extension could not be determined from mimeType we determine it from fileName if possible
                        if(extension == null || extension.equals("")) {
                            // if there is a . we write down the extension it exists
                            if(fileName.lastIndexOf('.') != -1) {
                                // The extension is the text after the last dot. For "a.b.pub" this
                                // gives "pub", and for a name ending in a dot it gives "".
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
                    if (returnCursor != null) returnCursor.close();
                    else {
                        // extract filename from URI.toString if cursor dont work
                        String tempV = sourceUri.toString().substring(sourceUri.toString()
                                .lastIndexOf('/') + 1).replaceAll("%20", " ");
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
                // The name read from the provider or the URI is replaced here by the userPassword
                // argument, so the job's file name and the later checks use the caller's value
                // rather than the source document's name.
                fileName = userPassword;
                myConversion.setFileName(fileName);

                // proceed if the new file name is known and the extension or MIME Type could be determined
                if((fileName != null) && ((extension != null) || (mimeType != null)) && (!extension.equals(""))) {
                    // determine extension from mimeType if necessary
                    if(extension == null) {
                        // "mismatch" stays as the extension when the MIME type is not in the list
                        // below. It then fails isSupportedExtension, so the user sees the
                        // wrong-input message.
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
                        // "mismatch" stays as the MIME type when the extension is not listed.
                        // Unlike the extension fallback, this does not stop the job, because only
                        // the extension is checked for support.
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
                            fileName = fileName + "." + extension;
                            myConversion.setFileName(fileName);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                        return null;
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                }
                return myConversion;
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        } else {
            // logging into Crashlytics
            Toast.makeText(MainActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            // Paid users are counted twice: once in the general conversion events and once in the
            // paid-only events.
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
        // Lowercasing lets "PUB" and "Pub" match. A null extension would throw here, so callers
        // must pass a non-null value.
        switch(extensionCheck.toLowerCase()) {
            case "docx":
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
            // Publisher files are the only format that is accepted without any purchase or flag.
            case "pub":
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
            // stripJpegFlag lets JPEG through without the all-conversions purchase. Both
            // spellings, "jpg" and "jpeg", behave the same way.
            case "jpg":
                if(stripJpegFlag) return true;
                return this.settings.isAllConversionsPurchase();
            case "jpeg":
                if(stripJpegFlag) return true;
                return this.settings.isAllConversionsPurchase();
            // Unknown extensions, including "mismatch", are rejected.
            default:
                // default return value
                return false;
        }
    }

    /**
     * Handles the picture taken with the camera and opens it in the crop editor.
     */
    public void handleCapturedImage(Intent data) {
        // Before the editor opens, the UI is put back to its idle state: the menu and labels are
        // hidden and busy is cleared.
        hideMenu();
        statusText.setVisibility(View.GONE);
        cloudLabel.setVisibility(View.GONE);
        busy = false;
        // A 1 ms animation from 135 degrees to 0 snaps the icon back to its resting angle almost
        // at once.
        ObjectAnimator flipIcon = ObjectAnimator.ofFloat(iconView, "rotation", 45f + 90f, 0);
        flipIcon.setDuration(1);
        flipIcon.start();

        // now figure out what we have
        Uri fileUri = null;
        // The camera result is found through the saved sourceName, not through the Intent, so
        // sourceName must be set before the camera is launched.
        if(sourceName != null) fileUri = Uri.parse(sourceName);
        if(fileUri != null) {
            boolean playFlag = ConversionUtils.isBillingAvailable(MainActivity.this);
            if(playFlag) {
                // keep the image bytes and launch the crop editor
                InputStream inputStream;
                // The image bytes are stored before cropping. If the read fails, the error is only
                // logged and the crop editor still opens on the URI.
                try {
                    inputStream = getContentResolver().openInputStream(fileUri);
                    // The stream is passed on without being closed here.
                    byte[] inputData = readStream(inputStream);
                    ImageStorage.setImageBytes(inputData);
                } catch (FileNotFoundException fileNotFoundException) {
                    Crashlytics.logException(fileNotFoundException);
                } catch (IOException ioException) {
                    Crashlytics.logException(ioException);
                }
                // The cropped result is written as JPEG at quality 90. Its start padding is 5% of
                // the image on each side. Flipping is disabled, but rotation both ways is allowed.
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
                Toast.makeText(MainActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            // logging into Crashlytics
            Toast.makeText(MainActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            // A null camera URI is logged as a failed conversion, plus a second event marking that
            // it happened after the camera. Subscribers get a further paid-conversion event.
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.buildBundle("Output", "Fail", "Failure_reason", "URI null"));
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

}
