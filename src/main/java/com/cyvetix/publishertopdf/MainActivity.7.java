package com.cyvetix.publishertopdf;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    private PersistantStorage mPersistantStorage;

    private String mMimeType;
    private String mInputExtension;
    private String mFileDisplayName;

    // Files to Upload
    private ArrayList<FileItem> mFileItemsForUpload;

    // Fab related Variables
    private ImageView mFabAnimatedIcon;
    private FrameLayout mFabMiniDeviceFiles;
    private FrameLayout mFabMiniCloudFiles;
    private TextView mTakeFromCameraTextView;
    private TextView mTakeFromGalleryTextView;

    private LinearLayout mTapPlusLayout;

    private boolean mFabAnimatedPressed;
    private boolean mFabOpened;




    public FileItem acceptFileOnActivityResult(Uri fileURI) {

        FileItem fileItem = null;
        if (fileURI != null) {

            String displayName = null;

            // Continue only if the network is available
            if (Utils.isNetworkAvailableAndConnected(MainActivity.this)) {


                ContentResolver cR = getContentResolver();

                // Find the MIME type of source file
                mMimeType = cR.getType(fileURI);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // Get File Extension
                mInputExtension = mime.getExtensionFromMimeType(mMimeType);





                if (mInputExtension == null) {
                    // It seems that Android can not get Extension from MIME from some files.
                    // Get Extension from file URI instead:
                    mInputExtension = MimeTypeMap.getFileExtensionFromUrl(fileURI.toString());
                }

                if (mMimeType == null && mInputExtension != null) {

                    mMimeType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(mInputExtension);
                }


                // Create FileItem instance
                fileItem = new FileItem();

                // Set initial file status as waiting (1)
                fileItem.setFileStatus(1);

                // Set MIME type (image / document)
                fileItem.setMimeType(mMimeType);

                // Set Extension of input file
                fileItem.setInputExtension(mInputExtension);

                // Set Status for updating the status on the UI
                fileItem.setConversionStatus("RUNNING");

                // Create Job ID - just a random UUID
                String jobID = UUID.randomUUID().toString();
                fileItem.setJobID(jobID);
                fileItem.setFileUri(fileURI.toString());


                // Get file name and size
                Cursor returnCursor = null;

                try {

                    returnCursor =
                            getContentResolver().query(fileURI, null, null, null, null, null);

                    if (returnCursor != null && returnCursor.moveToFirst()) {

                        int nameIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                        displayName = returnCursor.getString(nameIndex);
                        mFileDisplayName = displayName;
                        fileItem.setFilename(mFileDisplayName);

                        // If there is no size information, it will be null
                        if (!returnCursor.isNull(sizeIndex)) {
                            String size = returnCursor.getString(sizeIndex);
                            fileItem.setFileSize(size);
                        }

                        // if we were unable to get mime type or extension from Uri
                        // lets try to get it from file name
                        if (mInputExtension == null || mInputExtension.equals("")) {

                            if (mFileDisplayName.lastIndexOf('.') != -1) {
                                mInputExtension = mFileDisplayName.substring(
                                        mFileDisplayName.lastIndexOf('.') + 1,
                                        mFileDisplayName.length());

                                fileItem.setInputExtension(mInputExtension);

                                if (mMimeType == null) {
                                    mMimeType = MimeTypeMap.getSingleton()
                                            .getMimeTypeFromExtension(mInputExtension);
                                    fileItem.setMimeType(mMimeType);
                                }
                            }

                        }
                    }

                } catch (Throwable th) {
                    // If Uri is relative (like: file://filename.ext)
                    // getContentResolver(ContentResolver).query above will fail
                    // the Cursor will be null, and we will fall to the bottom part of this code
                } finally {

                    if (returnCursor != null) {
                        returnCursor.close();
                    } else {

                        // getting file name, if it is relative Uri, like
                        // file://IMG1230456.png will fail. Here we get valid file
                        // name and extension if there is one.
                        displayName = fileURI.toString().substring(fileURI.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        mFileDisplayName = displayName;
                        if (mFileDisplayName != null) {
                            if (mFileDisplayName.contains(".")) {
                                mInputExtension = mFileDisplayName.substring(
                                        mFileDisplayName.lastIndexOf('.') + 1,
                                        mFileDisplayName.length());
                                fileItem.setInputExtension(mInputExtension);
                            }
                        }
                        fileItem.setFilename(mFileDisplayName);
                    }
                }

                if (displayName != null &&
                        (mInputExtension != null ||
                                mMimeType != null) &&
                        !mInputExtension.equals("")) {

                    if (mInputExtension == null) {
                        mInputExtension = "mismatch";
                        // Get Extension from MIME type:
                        if (mMimeType.equals("application/pdf"))
                            mInputExtension = "pub";
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                            mInputExtension = "docx";
                        if (mMimeType.equals("application/msword"))
                            mInputExtension = "doc";
                        if (mMimeType.equals("application/vnd.ms-excel"))
                            mInputExtension = "xls";
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                            mInputExtension = "xlsx";
                        if (mMimeType.equals("application/vnd.ms-powerpoint"))
                            mInputExtension = "ppt";
                        if (mMimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
                            mInputExtension = "pptx";
                        if (mMimeType.equals("application/vnd.oasis.opendocument.text"))
                            mInputExtension = "odt";
                        if (mMimeType.equals("application/vnd.oasis.opendocument.presentation"))
                            mInputExtension = "odp";
                        if (mMimeType.equals("application/vnd.oasis.opendocument.spreadsheet"))
                            mInputExtension = "ods";
                        if (mMimeType.equals("text/plain"))
                            mInputExtension = "txt";
                        if (mMimeType.equals("application/rtf"))
                            mInputExtension = "rtf";
                        if (mMimeType.equals("message/rfc822"))
                            mInputExtension = "mht";
                        if (mMimeType.equals("application/x-mspublisher"))
                            mInputExtension = "pub";
                        if (mMimeType.equals("application/vnd.ms-xpsdocument"))
                            mInputExtension = "xps";
                        if (mMimeType.equals("image/bmp"))
                            mInputExtension = "bmp";
                        if (mMimeType.equals("image/jpeg"))
                            mInputExtension = "jpg";
                        if (mMimeType.equals("image/gif"))
                            mInputExtension = "gif";
                        if (mMimeType.equals("image/tiff"))
                            mInputExtension = "tiff";
                        if (mMimeType.equals("image/png"))
                            mInputExtension = "png";
                        if (mMimeType.equals("image/x-citrix-png"))
                            mInputExtension = "png";
                        if (mMimeType.equals("image/x-png"))
                            mInputExtension = "png";

                        fileItem.setInputExtension(mInputExtension);

                    }

                    if (mMimeType == null) {
                        mMimeType = "mismatch";
                        // Get MIME type from Extension:
                        if (mInputExtension.equals("pdf"))
                            mMimeType = "application/pdf";
                        if (mInputExtension.equals("docx"))
                            mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        if (mInputExtension.equals("doc"))
                            mMimeType = "application/msword";
                        if (mInputExtension.equals("xls"))
                            mMimeType = "application/vnd.ms-excel";
                        if (mInputExtension.equals("xlsx"))
                            mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        if (mInputExtension.equals("ppt"))
                            mMimeType = "application/vnd.ms-powerpoint";
                        if (mInputExtension.equals("pptx"))
                            mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        if (mInputExtension.equals("odt"))
                            mMimeType = "application/vnd.oasis.opendocument.text";
                        if (mInputExtension.equals("odp"))
                            mMimeType = "application/vnd.oasis.opendocument.presentation";
                        if (mInputExtension.equals("ods"))
                            mMimeType = "application/vnd.oasis.opendocument.spreadsheet";
                        if (mInputExtension.equals("txt"))
                            mMimeType = "text/plain";
                        if (mInputExtension.equals("rtf"))
                            mMimeType = "application/rtf";
                        if (mInputExtension.equals("mht"))
                            mMimeType = "message/rfc822";
                        if (mInputExtension.equals("mhtml"))
                            mMimeType = "message/rfc822";
                        if (mInputExtension.equals("pub"))
                            mMimeType = "application/x-mspublisher";
                        if (mInputExtension.equals("xps"))
                            mMimeType = "application/vnd.ms-xpsdocument";
                        if (mInputExtension.equals("bmp"))
                            mMimeType = "image/bmp";
                        if (mInputExtension.equals("jpg"))
                            mMimeType = "image/jpeg";
                        if (mInputExtension.equals("gif"))
                            mMimeType = "image/gif";
                        if (mInputExtension.equals("tiff"))
                            mMimeType = "image/tiff";
                        if (mInputExtension.equals("tif"))
                            mMimeType = "image/tiff";
                        if (mInputExtension.equals("png"))
                            mMimeType = "image/png";

                        fileItem.setMimeType(mMimeType);
                    }


                    if (isInputFileFormatSupported(mInputExtension)) {

                        // Make sure the item has a filename with extension
                        // in order to avoid confusion on the UI side (user can have two or more files with same name)
                        if (!mFileDisplayName.contains(".")) {
                            mFileDisplayName += "." + mInputExtension;
                            fileItem.setFilename(mFileDisplayName);

                        }

                    } else {
                        Toast.makeText(this, getString(R.string.wrong_file_input),
                                Toast.LENGTH_LONG).show();
                        fileItem = null;
                    }

                } else {
                    Toast.makeText(this, getString(R.string.cannot_get_file_info),
                            Toast.LENGTH_LONG).show();
                    fileItem = null;
                }

            } else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                fileItem = null;
            }

        } else {
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();

            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));

            fileItem = null;
        }

        return fileItem;

    }




    public void closeFabAnimation() {


        if (mFabOpened) {

            // Collapse FAB
            mFabMiniCloudFiles.setVisibility(View.GONE);
            mFabMiniDeviceFiles.setVisibility(View.GONE);
            mTakeFromCameraTextView.setVisibility(View.GONE);
            mTakeFromGalleryTextView.setVisibility(View.GONE);

            mFabAnimatedPressed = false;
            mFabOpened = false;
            ObjectAnimator rotate = ObjectAnimator.ofFloat(mFabAnimatedIcon, "rotation", 135, 0);
            rotate.setDuration(1);
            rotate.start();


            if (ConversionDataCenter.get(this).getFileItems() == null
                    || ConversionDataCenter.get(this).getFileItems().size() == 0) {
                mTapPlusLayout.setVisibility(View.VISIBLE);
                mTapPlusLayout.setAlpha(1);

                mTapPlusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeFabAnimation();
                    }
                });
            }
        }

    }

    public void showConvertDialog(String extension) {

        // If user already have convert features, there is no need to show free-conversions dialog.
        if (mPersistantStorage.areAllConversionsPurchased()) {

            if (extension.equals("pub") || extension.equals("pub".toUpperCase())) {

                showPublisherConversionsDialog();

            } else if (extension.equals("pdf") || extension.equals("pdf".toUpperCase())) {

                showPDFtoConvertDialog();

            } else if (extension.equals("xps") || extension.equals("xps".toUpperCase())) {

                showXPSConversionsDialog();

            } else if (isInputFileFormatSupported(extension)) {

                showToPDFConvertDialog();
            }


        } else { // User has free-conversions only. Show the FreeConvert dialog.

            // Set conversion type to 2pdf and LocalConversionType of type PUB2PDF
            for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                mFileItemsForUpload.get(i).setConversionType("2PDF");
                mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
            }

            // If fast conversions are purchased - start upload right away
            if (mPersistantStorage.areFastConversionsPurchased()) {
                startFileUpload();
            } else { // Only free conversions - show the dialog

                showFreeConversionsDialog();
            }
        }
    }
}
