package com.cyvetix.publishertopdf.activities;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.model.ConversionJob;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    private AppPreferences settings;
    private IapManager iapManager;
    private FirebaseAnalytics firebaseAnalytics;

    private String fileName;
    private String lastFileName;
    private String mimeType;
    private String extension;
    private AlertDialog dialog;

    public void resolveUriInfo(Uri uri) {
        if (uri != null) {
            Cursor cursor = null;
            String name = null;

            mimeType = getContentResolver().getType(uri);
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

            if (extension == null)
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            if (mimeType == null && extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            //FILE NAME
            try {
                cursor = getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                } else {
                    name = uri.toString().substring(uri.toString().lastIndexOf("/") + 1).replaceAll("%20", " ");
                }
                fileName = name;
                lastFileName = fileName;
            }
        }
    }

    public void handlePurchase(String s) {
        if (s.equals("com.cyvetix.publishertopdf.lifetime") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_t") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_a") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_b") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_1") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_2") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_3") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_4") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_5") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_6") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_7") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_8") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_9") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_10") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_11") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_12") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_13") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_14") ||
                s.equals("com.cyvetix.publishertopdf.lifetime_15")) {
            settings.setUserSubscribed(true);
        }
    }

    public ConversionJob createConversionTask(final Uri uri, final boolean isUnlimited) {
        if (uri != null) {
            if (ConversionUtils.isBillingAvailable(this)) {
                Cursor cursor = null;
                String name = null;

                mimeType = getContentResolver().getType(uri);
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension == null)
                    extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                if (mimeType == null && extension != null)
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                final ConversionJob cjob = new ConversionJob();
                cjob.setType(1);
                cjob.setMimeType(mimeType);
                cjob.setExtension(extension);
                cjob.setStatus("RUNNING");
                final String jobId = UUID.randomUUID().toString();
                cjob.setJobId(jobId);
                cjob.setUri(uri.toString());

                //FILE NAME
                try {
                    cursor = getContentResolver().query(uri, null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                        fileName = name;
                        cjob.setFileName(fileName);

                        final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        // The size column may be null when the size is not known
                        if (!cursor.isNull(sizeIndex)) {
                            final String size = cursor.getString(sizeIndex);
                            cjob.setSize(size);
                        }

                        if (extension == null || extension.equals("")) {
                            if (fileName.lastIndexOf('.') != -1) {
                                extension = fileName.substring(fileName.lastIndexOf('.')+1, fileName.length());
                                cjob.setExtension(extension);
                                if (mimeType == null) {
                                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    cjob.setMimeType(mimeType);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // go on with whatever could be read so far
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    } else {
                        name = uri.toString().substring(uri.toString().lastIndexOf("/") + 1).replaceAll("%20", " ");
                        fileName = name;
                        if (fileName != null) {
                            cjob.setFileName(fileName);
                            if (fileName.contains(".")) {
                                extension = fileName.substring(fileName.lastIndexOf('.')+1, fileName.length());
                                cjob.setExtension(extension);
                            }
                        }

                    }
                }

                if (name != null && (extension != null || mimeType != null) && !extension.equals("")) {

                    //FILE EXTENSION
                    if (extension == null) {
                        extension = "mismatch";
                        if (mimeType.equals("application/pdf"))
                            extension = "pdf";
                        if (mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                            extension = "docx";
                        if (mimeType.equals("application/msword"))
                            extension = "doc";
                        if (mimeType.equals("application/vnd.ms-excel"))
                            extension = "xls";
                        if (mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                            extension = "xlsx";
                        if (mimeType.equals("application/vnd.ms-powerpoint"))
                            extension = "ppt";
                        if (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
                            extension = "pptx";
                        if (mimeType.equals("application/vnd.oasis.opendocument.text"))
                            extension = "odt";
                        if (mimeType.equals("application/vnd.oasis.opendocument.presentation"))
                            extension = "odp";
                        if (mimeType.equals("application/vnd.oasis.opendocument.spreadsheet"))
                            extension = "ods";
                        if (mimeType.equals("text/plain"))
                            extension = "txt";
                        if (mimeType.equals("application/rtf"))
                            extension = "rtf";
                        if (mimeType.equals("message/rfc822"))
                            extension = "mht";
                        if (mimeType.equals("application/x-mspublisher"))
                            extension = "pub";
                        if (mimeType.equals("application/vnd.ms-xpsdocument"))
                            extension = "xps";
                        if (mimeType.equals("image/bmp"))
                            extension = "bmp";
                        if (mimeType.equals("image/jpeg"))
                            extension = "jpg";
                        if (mimeType.equals("image/gif"))
                            extension = "gif";
                        if (mimeType.equals("image/tiff"))
                            extension = "tiff";
                        if (mimeType.equals("image/png"))
                            extension = "png";
                        if (mimeType.equals("image/x-citrix-png"))
                            extension = "png";
                        if (mimeType.equals("image/x-png"))
                            extension = "png";

                        cjob.setExtension(extension);
                    }

                    //FILE MIME TYPE
                    if (mimeType == null) {
                        mimeType = "mismatch";
                        if (extension.equals("pdf"))
                            mimeType = "application/pdf";
                        if (extension.equals("docx"))
                            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        if (extension.equals("doc"))
                            mimeType = "application/msword";
                        if (extension.equals("xls"))
                            mimeType = "application/vnd.ms-excel";
                        if (extension.equals("xlsx"))
                            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        if (extension.equals("ppt"))
                            mimeType = "application/vnd.ms-powerpoint";
                        if (extension.equals("pptx"))
                            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        if (extension.equals("odt"))
                            mimeType = "application/vnd.oasis.opendocument.text";
                        if (extension.equals("odp"))
                            mimeType = "application/vnd.oasis.opendocument.presentation";
                        if (extension.equals("ods"))
                            mimeType = "application/vnd.oasis.opendocument.spreadsheet";
                        if (extension.equals("txt"))
                            mimeType = "text/plain";
                        if (extension.equals("rtf"))
                            mimeType = "application/rtf";
                        if (extension.equals("mht"))
                            mimeType = "message/rfc822";
                        if (extension.equals("mhtml"))
                            mimeType = "message/rfc822";
                        if (extension.equals("pub"))
                            mimeType = "application/x-mspublisher";
                        if (extension.equals("xps"))
                            mimeType = "application/vnd.ms-xpsdocument";
                        if (extension.equals("bmp"))
                            mimeType = "image/bmp";
                        if (extension.equals("jpg"))
                            mimeType = "image/jpeg";
                        if (extension.equals("gif"))
                            mimeType = "image/gif";
                        if (extension.equals("tiff"))
                            mimeType = "image/tiff";
                        if (extension.equals("tif"))
                            mimeType = "image/tiff";
                        if (extension.equals("png"))
                            mimeType = "image/png";

                        cjob.setMimeType(mimeType);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                }

                if (isSupportedExtension(extension, isUnlimited)) {
                    if (!fileName.contains(".")) {
                        fileName = fileName + "." + extension;
                        cjob.setFileName(fileName);
                    }
                    return cjob;
                } else {
                    Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                    return null;
                }
            } else
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            return null;

        } else {
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isPaidUser()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            return null;
        }
    }
}
