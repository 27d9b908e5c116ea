/*
 * Takes files handed to the app through an intent and turns each Uri into a FileItem that carries
 * a MIME type, an extension, a display name, a size and a random job id. It then checks the
 * purchase state and either shows a dialog to pick the conversion or queues the upload straight
 * away. The pieces run in a fixed order: onCreate, then the storage permission, then
 * getMultipleUris, then showConvertDialog, then one of the dialogs, then startFileUpload. The
 * mFileItemsForUpload list links these steps: getMultipleUris fills it, the dialogs tag each item
 * with a conversion code, and startFileUpload stores the items, starts UploadFileService and opens
 * MainActivity. Alongside this, an in-app billing helper is set up in onCreate. Its inventory
 * callback saves localized prices and ownership flags, and its purchase callback can start the
 * upload.
 */
package com.cyvetix.publishertopdf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.UUID;

/**
 * Most exit paths end in finish(), so the activity only lives while one batch of shared files is
 * being sorted out. The fast-conversion dialog is the exception: it has no dismiss listener, so
 * the activity stays open until the purchase callback or an upload finishes it.
 */
public class AcceptFileActivity extends AppCompatActivity {

    private static final String TAG = "ConversionApp";
    /**
     * Request code sent with the READ_EXTERNAL_STORAGE request in onCreate and matched again in
     * onRequestPermissionsResult; it is the only permission request made here.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 201;
    /**
     * Request code given to launchPurchaseFlow; the result comes back through onActivityResult,
     * which passes it to mHelper before anything else.
     */
    private static final int REQUEST_PURCHASE_FAST_CONVERSIONS = 202;
    /**
     * Loaded from storage only for non-subscribers; for subscribers it keeps its default false.
     */
    private boolean mCancelled;
    /**
     * Set to true in storage by startFileUpload; onCreate reads it back to refuse a second
     * conversion while one is running and not cancelled.
     */
    private boolean mFileInProcess;
    /**
     * Copy of the launch intent. It is kept so that getMultipleUris can run later from the
     * permission callback.
     */
    private Intent mIntent;
    /**
     * A new list is created in getMultipleUris, each dialog click handler tags its items, and
     * startFileUpload reads them; it holds only items that passed the format check.
     */
    private ArrayList<FileItem> mFileItemsForUpload;
    /**
     * Working values for the Uri currently being read by acceptFileOnActivityResult. They are
     * fields, so each call overwrites the values left by the previous file.
     */
    private String mFileDisplayName;
    /**
     * Reset at the start of each acceptFileOnActivityResult call from the MIME type, then may be
     * filled from the Uri, the display name or the MIME table.
     */
    private String mInputExtension;
    /**
     * Reset from ContentResolver.getType on each call; it may be filled in later from the
     * extension, or set to "mismatch" when the extension is not in the table.
     */
    private String mMimeType;
    private PersistantStorage mPersistantStorage;
    /**
     * Each conversion dialog sets this to false on open and to true after a choice; its dismiss
     * listener finishes the activity only while it is still false.
     */
    private boolean mConversionSelected = false;
    /**
     * Read once in onCreate. It decides whether the one-conversion-at-a-time block applies.
     */
    private boolean mSubscribed;

    //Purchase related
    private IabHelper mHelper;
    /**
     * SKUs whose details and ownership are asked for in the inventory query started by the setup
     * listener.
     */
    private ArrayList<String> mAdditionalSkuList;
    /**
     * Kept in a field so the fast-conversion dialog can start setup again with the same listener
     * when setup has not finished.
     */
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;

    //Free conversions dialog
    private AlertDialog mAlertDialogConversionsInfo;


    /**
     * Starts crash logging, begins billing setup without waiting for it, restores the upload and
     * processing queues, and then either sends the user to MainActivity or goes on to read the
     * shared files, asking for storage permission first where the platform needs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics is started before anything else, so the log call below and any later crash
        // in this activity are recorded.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("AcceptFileActivity onCreate()");

        setContentView(R.layout.activity_accept_file);

        //In-App Purchase stuff
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // The helper is built with the application context, so it is not tied to this activity's
        // lifetime; setup starts below only after the listener is defined.
        mHelper = new IabHelper(getApplicationContext(), base64EncodedPublicKey);
        mAdditionalSkuList = new ArrayList<String>();
        mAdditionalSkuList.add("com.cyvetix.publishertopdf.lifetime");
        mAdditionalSkuList.add("com.cyvetix.publishertopdf.businessextension");
        // When setup succeeds, an inventory query with details for the two SKUs follows; its
        // result goes to mGotInventoryListener. If setup fails, nothing happens here. If the query
        // call throws, only a toast is shown.
        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        // Setup runs without blocking, so the file reading below does not wait for it; prices may
        // still be unset when the free-conversions dialog opens.
        mHelper.startSetup(mOnIabSetupFinishedListener);

        // Storage must exist before the subscription and queue loads below, and before every later
        // purchase check.
        mPersistantStorage = new PersistantStorage(this);
        mSubscribed = mPersistantStorage.loadSubscribed();
        // Puts the persisted uploading and processing lists back into the shared
        // ConversionDataCenter, so uploads from earlier sessions stay known after this activity
        // starts.
        ConversionDataCenter.get(this).setFileItemsUploading(mPersistantStorage.loadFileItemsUploading());
        ConversionDataCenter.get(this).setFileItemsInProcess(mPersistantStorage.loadFileItemsProcessing());

        //Intent
        mIntent = new Intent(getIntent());

        // Only non-subscribers load the cancel and in-process flags; subscribers keep both false,
        // so the block below can never stop them.
        if (!mSubscribed) {
            mCancelled = mPersistantStorage.loadFileCanceled();
            mFileInProcess = mPersistantStorage.loadFileInProcess();
        }

        // A non-subscriber whose last conversion is still marked in process and was not cancelled
        // gets a toast and is sent to MainActivity; none of the new files are read.
        if (!mSubscribed && mFileInProcess && !mCancelled) {//fileInProgress=true and fileCancelled=false
            Toast.makeText(AcceptFileActivity.this, getString(R.string.one_conversion_at_a_time), Toast.LENGTH_LONG).show();
            Intent mainAcitivityIntent = new Intent(AcceptFileActivity.this, MainActivity.class);
            mainAcitivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//clear the task and start MainActivity fresh
            startActivity(mainAcitivityIntent);
            // Ends this activity so that back navigation does not return to it.
            finish();
        } else {

            // Check external storage read permission on API 23+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the permission is checked at run time; on older versions the
                // install-time grant is enough, so files are read at once.
                int result = ContextCompat.checkSelfPermission(AcceptFileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (result == PackageManager.PERMISSION_DENIED) {//return -1
                    // Reading waits until the user answers; getMultipleUris then runs from
                    // onRequestPermissionsResult, using the saved mIntent.
                    ActivityCompat.requestPermissions(AcceptFileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE);
                } else {
                    getMultipleUris(mIntent);
                }
            } else {
                getMultipleUris(mIntent);
            }
        }

    }

    /**
     * Only the storage request code is handled. An empty result array, which happens when the
     * request is interrupted, counts as a denial, so the activity shows a toast and closes without
     * reading any file.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reads the files from the intent copy saved in onCreate, because getIntent is
                    // not passed to this callback.
                    getMultipleUris(mIntent);
                } else {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Stores the tagged batch and hands it to the upload service. Offline, the batch is dropped
     * with a toast. In every case, and even when the list is null, the activity finishes
     * afterwards.
     */
    public void startFileUpload() {

        // Connectivity is checked again here because time may have passed in a dialog or a
        // purchase flow since the files were read.
        if (Utils.isNetworkAvailableAndConnected(AcceptFileActivity.this.getApplicationContext())) {

            // A null list skips all queuing, but the activity still finishes below.
            if (mFileItemsForUpload != null) {
                // Marks a conversion as running and not cancelled; onCreate reads these flags to
                // block a non-subscriber's next share.
                mPersistantStorage.storeFileCanceled(false);
                mPersistantStorage.storeFileInProcess(true);
                // insert all selected files to DB and to ConversionDataCenter
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    ConversionDataCenter.get(AcceptFileActivity.this).getFileItems().add(mFileItemsForUpload.get(i));
                    ConversionDataCenter.get(AcceptFileActivity.this).getFileItemsUploading().add(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItem(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItemUploading(mFileItemsForUpload.get(i));
                }
                startService(UploadFileService.newIntent(AcceptFileActivity.this));//one service call for all items together
                Intent mainAcitivityIntent = new Intent(AcceptFileActivity.this, MainActivity.class);
                // MainActivity is opened only when items were queued; with a null list the
                // activity simply closes.
                mainAcitivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//clear the task and start MainActivity fresh
                startActivity(mainAcitivityIntent);
            }
            finish();

        } else {
            Toast.makeText(AcceptFileActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Builds one FileItem from a Uri, or returns null after a toast. It reads the MIME type and
     * extension from the resolver and MimeTypeMap, then the display name and size from a content
     * query, then falls back to the last Uri path segment. Missing MIME types or extensions are
     * filled from fixed tables. Finally it checks the extension with isInputFileFormatSupported
     * and appends the extension to a display name that lacks one.
     */
    public FileItem acceptFileOnActivityResult(Uri responseOfGetContent) {

        FileItem fileItem;
        if (responseOfGetContent != null) {
            String displayName = null;
            ContentResolver cR = null;
            // The network is checked for each Uri; when offline, the method returns null before
            // reading anything, and getMultipleUris leaves the file out.
            if (Utils.isNetworkAvailableAndConnected(AcceptFileActivity.this)) {
                cR = getContentResolver();
            } else {
                Toast.makeText(AcceptFileActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
            mMimeType = cR.getType(responseOfGetContent);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // MimeTypeMap returns null for an unknown or null MIME type; the steps below then try
            // other sources.
            mInputExtension = mime.getExtensionFromMimeType(mMimeType);
            if (mInputExtension == null) {//file received from some apps like gmail has mime == null. try to get extension from Uri.
                mInputExtension = MimeTypeMap.getFileExtensionFromUrl(responseOfGetContent.toString());
            }
            // The MIME type is filled from the extension only when the resolver gave none; a MIME
            // type that was found is never replaced.
            if (mMimeType == null && mInputExtension != null) {//some apps send mime == null. try to get mime from extension.
                mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
            }

            Cursor returnCursor = null;
            // The item is created before the query so that both the query path and the fallback
            // path can fill in its name, extension and type.
            fileItem = new FileItem();

            fileItem.setFileStatus(FileItem.UPLOADING);
            fileItem.setMimeType(mMimeType);
            fileItem.setInputExtension(mInputExtension);
            fileItem.setConversionStatus("RUNNING");
            // A random UUID gives each file its own job id, even when the same file is shared
            // twice.
            String jobId = UUID.randomUUID().toString();
            fileItem.setJobID(jobId);
            // The Uri is stored as a string, so the item can be saved and reopened later.
            fileItem.setFileUri(responseOfGetContent.toString());


            try {
                // With null projection, selection and sort order, the query returns all columns
                // the provider offers; only DISPLAY_NAME and SIZE are read.
                returnCursor = getContentResolver().query(responseOfGetContent, null, null, null, null, null);
                // When the cursor is empty, displayName stays null, and the later validation
                // rejects the file with the cannot-get-info toast.
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    displayName = returnCursor.getString(returnCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    mFileDisplayName = displayName;
                    fileItem.setFilename(mFileDisplayName);
                    int fileSize_int = returnCursor.getColumnIndex(MediaStore.MediaColumns.SIZE);//long
                    // Some providers report no size; the size is then left unset and the file is
                    // still accepted.
                    if (!returnCursor.isNull(fileSize_int)) {
                        String fileSize = returnCursor.getString(fileSize_int);//string
                        fileItem.setFileSize(fileSize);
                    }
                    //Extension wasn't found by MTM.getExtensionFromMimeType: take it from the display name.
                    if ((mInputExtension == null || mInputExtension.equals("")) && mFileDisplayName.lastIndexOf('.') != -1) {
                        // Example: the display name "Annual Report.pub" has its last '.' at index
                        // 13, so the substring from index 14 gives the extension "pub".
                        mInputExtension = mFileDisplayName.substring(mFileDisplayName.lastIndexOf('.') + 1, mFileDisplayName.length());
                        fileItem.setInputExtension(mInputExtension);
                        if (mMimeType == null) {
                            mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                            fileItem.setMimeType(mMimeType);
                        }

                    }

                }
            } catch (Throwable throwable) {
                if (returnCursor != null) {
                    returnCursor.close();
                } else {//if cursor==null
                    // Example: a Uri string ending in "/Annual%20Report.pub" gives the text after
                    // the last '/', "Annual%20Report.pub"; replacing "%20" then gives "Annual
                    // Report.pub", and the extension becomes "pub".
                    displayName = responseOfGetContent.toString().substring(responseOfGetContent.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                    mFileDisplayName = displayName;
                    if (mFileDisplayName != null) {
                        if (mFileDisplayName.contains(".")) {
                            mInputExtension = mFileDisplayName.substring(mFileDisplayName.lastIndexOf('.') + 1, mFileDisplayName.length());
                            fileItem.setInputExtension(mInputExtension);
                        }
                        fileItem.setFilename(mFileDisplayName);
                    }
                }
                // A file goes on only when a name was found, at least one of extension or MIME
                // type is known, and the extension is not empty.
                if (displayName != null && (mInputExtension != null || mMimeType != null) && !mInputExtension.equals("")) {

                    if (mInputExtension == null) { //MTM.getExtensionFromMimeType can return null while mMimeType still has some value.
                        // "mismatch" is kept when the MIME type is not in the table below;
                        // isInputFileFormatSupported falls to its default case for it and rejects
                        // the file.
                        mInputExtension = "mismatch";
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



                    // Unlike the extension table, a "mismatch" MIME type from this table does not
                    // block the file; only the extension is checked below.
                    if (mMimeType == null) {
                        mMimeType = "mismatch";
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

                    // Names without a dot get the resolved extension added, so the uploaded file
                    // has a usable name; for example, "scan" with the extension "png" becomes
                    // "scan.png".
                    if (isInputFileFormatSupported(mInputExtension)) {
                        if (!mFileDisplayName.contains(".")) {
                            mFileDisplayName = mFileDisplayName + "." + mInputExtension;
                            fileItem.setFilename(mFileDisplayName);
                        }
                        return fileItem;
                    } else {//if unsupported file type
                        fileItem = null;
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                        return null;
                    }
                } else {//if filename, extension or mime are null
                    fileItem = null;
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                }
            }
            // This is the normal, exception-free path. A cursor that was opened is closed here. A
            // null cursor means the provider gave no data, so the name and extension come from the
            // Uri text as in the catch block.
            if (returnCursor != null) {
                returnCursor.close();
            } else {//if cursor==null
                displayName = responseOfGetContent.toString().substring(responseOfGetContent.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                mFileDisplayName = displayName;
                if (mFileDisplayName != null) {
                    if (mFileDisplayName.contains(".")) {
                        mInputExtension = mFileDisplayName.substring(mFileDisplayName.lastIndexOf('.') + 1, mFileDisplayName.length());
                        fileItem.setInputExtension(mInputExtension);
                    }
                    fileItem.setFilename(mFileDisplayName);
                }
            }
            // Same validation and table lookups as in the catch block, but the result falls
            // through to the single return at the end instead of returning early.
            if (displayName != null && (mInputExtension != null || mMimeType != null) && !mInputExtension.equals("")) {
                if (mInputExtension == null) {
                    mInputExtension = "mismatch";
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
                // On success, fileItem is kept and returned at the end of the method; on failure
                // it is set to null and the toast explains why.
                if (isInputFileFormatSupported(mInputExtension)) {
                    if (!mFileDisplayName.contains(".")) {
                        mFileDisplayName = mFileDisplayName + "." + mInputExtension;
                        fileItem.setFilename(mFileDisplayName);
                    }
                } else {//if unsupported file type
                    fileItem = null;
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                }

            } else {//if filename, extension or mime are null
                fileItem = null;
                Toast.makeText(AcceptFileActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            }

        } else {//if response == null
            // A null Uri can come from an intent that has neither ClipData nor data; the failure
            // is also logged as a custom analytics event.
            fileItem = null;
            Toast.makeText(AcceptFileActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
        }
        return fileItem;
    }

    //mHelper V
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Any exception while reading SKU details or prices is swallowed, so this call may
            // leave one or both prices unset; the ownership update below still runs.
            if (inventory != null) {
                try {
                    SkuDetails freeConversionSku = inventory.getSkuDetails("com.cyvetix.publishertopdf.lifetime");
                    SkuDetails fullVersionSku = inventory.getSkuDetails("com.cyvetix.publishertopdf.businessextension");
                    ConversionDataCenter.get(AcceptFileActivity.this).setFastConversionPrice(freeConversionSku.getPrice());
                    ConversionDataCenter.get(AcceptFileActivity.this).setAllConversionsPrice(fullVersionSku.getPrice());
                } catch (Exception e) {
                }
            }

            // The toast is posted to the main looper's handler so that it is shown on the UI
            // thread, whichever thread this callback runs on.
            if (result.isFailure()) {
                Handler mainHandler = new Handler(AcceptFileActivity.this.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                    }
                };
                mainHandler.post(myRunnable);
            } else {

                // Each flag is written as true or false every time, so a purchase that is no
                // longer in the inventory clears the stored flag.
                if (inventory.hasPurchase("com.cyvetix.publishertopdf.lifetime")) {
                    // user has this item
                    mPersistantStorage.storeFastConversionsPurchase(true);
                } else {
                    mPersistantStorage.storeFastConversionsPurchase(false);
                }

                if (inventory.hasPurchase("com.cyvetix.publishertopdf.businessextension")) {
                    // user has this item
                    mPersistantStorage.storeAllConversionsPurchase(true);
                } else {
                    mPersistantStorage.storeAllConversionsPurchase(false);
                }
            }
        }
    };
    /**
     * Handles the outcome of the fast-conversion purchase flow started from the free-conversions
     * dialog. A purchase of the lifetime SKU, or a failure with response 7, marks the fast
     * purchase as owned and starts the upload. Any other outcome clears the upload items kept in
     * ConversionDataCenter.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                // Response 7 is treated just like a successful purchase of the lifetime SKU: it
                // shows the same toast, sets the same stored flag and starts the upload.
                if (result.getResponse() == 7) {
                    Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.publishertopdf.lifetime", AcceptFileActivity.this), Toast.LENGTH_LONG).show();
                    itemPurchased("com.cyvetix.publishertopdf.lifetime");
                    startFileUpload();
                } else {
                    // Cancel pending decision if purchase failed
                    ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
                }
            } else if (purchase.getSku().equals("com.cyvetix.publishertopdf.lifetime")) {
                Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.publishertopdf.lifetime", AcceptFileActivity.this), Toast.LENGTH_LONG).show();
                itemPurchased("com.cyvetix.publishertopdf.lifetime");
                // The upload starts with the items that showConvertDialog already tagged as 2PDF.
                startFileUpload();

                //PurchaseEvent
                Answers.getInstance().logPurchase(new PurchaseEvent()
                        .putItemPrice(BigDecimal.valueOf(4.99))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemName("Immediate conversions")
                        .putSuccess(true));
            } else {
                // Cancel pending decision if purchase failed
                ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
            }
        }
    };

    /**
     * Only the lifetime SKU changes stored state; any other SKU is ignored.
     */
    public void itemPurchased(String SKUItem) {
        if (SKUItem.equals("com.cyvetix.publishertopdf.lifetime")) {
            mPersistantStorage.storeFastConversionsPurchase(true);
        }
    }

    //INPUT->OUTPUT conversions V
    public void showConvertDialog(String type) {

        if (mPersistantStorage.areAllConversionsPurchased()) {
            // Only exact lower-case or upper-case matches are routed to these dialogs; a
            // mixed-case "Pub" falls through to the support check, which lower-cases it and opens
            // the to-PDF dialog.
            if (type.equals("pub") || type.equals("pub".toUpperCase()))//if input = publisher
                showPublisherConversionsDialog();//Pub > PDF/docx
            else if (type.equals("pdf") || type.equals("pdf".toUpperCase()))//if input = PDF
                showPDFtoConvertDialog();
            else if (type.equals("xps") || type.equals("xps".toUpperCase()))//if input = XPS
                showXPSConversionsDialog();
            else if (isInputFileFormatSupported(type)) {//if input is supported
                // A type that fails the support check opens no dialog, so nothing closes the
                // activity on this branch.
                showToPDFConvertDialog();
            }
        } else {
            // Every item here passed isInputFileFormatSupported; without the all-conversions
            // purchase, that check accepts only "pub", so every item gets the PDF output codes.
            for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                mFileItemsForUpload.get(i).setConversionType("2PDF");
                mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
            }
            // Fast-conversion buyers skip the offer dialog and upload at once.
            if (mPersistantStorage.areFastConversionsPurchased()) {
                startFileUpload();
            } else { //Show dialog offering fast or free conversions.
                showFreeConversionsDialog();
            }
        }
    }

    /**
     * Creates a new list for each call and fills it from the intent's ClipData, or from its single
     * data Uri. Files that cannot be read are left out. The batch must have at most 100 files and
     * a single extension before showConvertDialog is called.
     */
    public void getMultipleUris(Intent intent) {

        mFileItemsForUpload = null;
        mFileItemsForUpload = new ArrayList<>();

        if (intent != null) {

            // Multi-file shares carry their Uris in ClipData; when it is present, getData is not
            // read.
            ClipData clipData = intent.getClipData();
            if (clipData != null) {//if selected multiple files
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    FileItem fileItem = acceptFileOnActivityResult(uri);
                    if (fileItem != null) {
                        mFileItemsForUpload.add(fileItem);
                    }
                    // The subscription is read again from storage here, not from mSubscribed. For
                    // non-subscribers the loop stops after the first item, so only the first
                    // shared file is read.
                    if (i == 0 && !mPersistantStorage.loadSubscribed()) {//if user asked for multiple files, but this is not a subscription
                        break;
                    }
                }
            } else {//if selected single file
                Uri uri = intent.getData();
                FileItem fileItem = acceptFileOnActivityResult(uri);
                if (fileItem != null) {
                    mFileItemsForUpload.add(fileItem);
                }
            }
            // Over 100 accepted files only gets a toast; no dialog opens.
            if (mFileItemsForUpload.size() > 100) {//if selected 101+ files
                Toast.makeText(AcceptFileActivity.this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
            } else if (mFileItemsForUpload.size() > 0 && mFileItemsForUpload.get(0).getInputExtension() != null) {//if input extension available
                String type = mFileItemsForUpload.get(0).getInputExtension();
                for (int i = 1; i < mFileItemsForUpload.size(); i++) {
                    if (!type.equals(mFileItemsForUpload.get(i).getInputExtension())) {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                showConvertDialog(type);
            } else {
                // Reached when no file was accepted or the first item has no extension; the toast
                // is shown and the activity closes.
                Toast.makeText(AcceptFileActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }

    /**
     * The type is lower-cased before the switch. "pub" is always accepted. Each other listed type
     * is accepted only when all conversions are purchased, and any other value, including
     * "mismatch", is rejected. Example: "PDF" becomes "pdf" and is accepted only with the
     * all-conversions purchase.
     */
    public boolean isInputFileFormatSupported(String type) {//to prevent unsupported formats from passing

        boolean isInputFileFormatSupported = true;

        switch (type.toLowerCase()) {
            case "docx":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "doc":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "xls":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "xlsx":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "ppt":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "pptx":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "pps":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "odt":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "odp":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "ods":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "txt":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "log":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "rtf":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "mht":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "mhtml":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "pdf":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "xps":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "bmp":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "jpeg":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "jpg":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "gif":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "png":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "tiff":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "tif":
                isInputFileFormatSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            case "pub":
                break;
            default:
                isInputFileFormatSupported = false;
                break;
        }
        return isInputFileFormatSupported;
    }
    //INPUT->OUTPUT conversions ^

    //DIALOGS V
    public void showPDFtoConvertDialog() {

        View customView = LayoutInflater.from(AcceptFileActivity.this).inflate(R.layout.conversion_type_dialog, null);

        LinearLayout wordConversion = (LinearLayout) customView.findViewById(R.id.word_conversion);
        LinearLayout excelConversion = (LinearLayout) customView.findViewById(R.id.excel_conversion);
        LinearLayout powerpointConversion = (LinearLayout) customView.findViewById(R.id.powerpoint_conversion);
        LinearLayout imageConversion = (LinearLayout) customView.findViewById(R.id.image_conversion);
        LinearLayout autocadConversion = (LinearLayout) customView.findViewById(R.id.autocad_conversion);
        LinearLayout textConversion = (LinearLayout) customView.findViewById(R.id.text_conversion);

        // Reset before the dialog opens, so that a choice made in an earlier dialog cannot stop
        // this one's dismiss listener from finishing the activity.
        mConversionSelected = false;

        AlertDialog popupWindow = new AlertDialog.Builder(AcceptFileActivity.this).setView(customView).create();
        popupWindow.show();

        wordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed both before and after the upload; the flag is set before
                // the second call.
                popupWindow.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DOC");
                }
                startFileUpload();
                mConversionSelected = true;
                popupWindow.dismiss();

            }
        });
        excelConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2XLS");
                }
                startFileUpload();
                mConversionSelected = true;
                popupWindow.dismiss();

            }
        });
        powerpointConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2PPTX");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2PPTX");
                }
                startFileUpload();
                mConversionSelected = true;
                popupWindow.dismiss();

            }
        });
        imageConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2JPEG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2JPEG");
                }
                startFileUpload();
                mConversionSelected = true;
                popupWindow.dismiss();

            }
        });
        autocadConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();


                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DWG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DWG");
                }
                startFileUpload();
                mConversionSelected = true;
                popupWindow.dismiss();

            }
        });
        textConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2TXT");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2TXT");
                }
                startFileUpload();
                mConversionSelected = true;
                popupWindow.dismiss();

            }
        });

        // Back, an outside tap or a dismiss with no option chosen leaves the flag false, and the
        // activity closes.
        popupWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancel, finish activity
                if (!mConversionSelected) {//if cancelled without choosing a conversion
                    finish();
                }
            }
        });

    }

    /**
     * Shows a single to-PDF option whose icon and title come from the first item. Because
     * getMultipleUris made sure all items share one extension, the first item's local conversion
     * code is used for every item.
     */
    public void showToPDFConvertDialog() {

        View customView = LayoutInflater.from(AcceptFileActivity.this).inflate(R.layout.conversion_type_dialog_2pdf, null);

        LinearLayout typeConversion = (LinearLayout) customView.findViewById(R.id.word_conversion);
        ImageView inputIcon = (ImageView) customView.findViewById(R.id.input_conversion_icon);
        ImageView checkIcon = (ImageView) customView.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView lockIcon = (ImageView) customView.findViewById(R.id.conversion_lock_icon_2pdf);
        TextView conversionPriceText = (TextView) customView.findViewById(R.id.conversion_price_text_2pdf);
        TextView conversionTypeText = (TextView) customView.findViewById(R.id.conversion_type_text);
        TextView conversionTypeSubtitle = (TextView) customView.findViewById(R.id.conversion_type_subtitle);

        mConversionSelected = false;

        inputIcon.setImageBitmap(BitmapFactory.decodeResource(AcceptFileActivity.this.getResources(), Utils.getIconResourceIdFromInputExtension(mFileItemsForUpload.get(0))));
        conversionTypeText.setText(Utils.getConversionNameFromInputExtension(mFileItemsForUpload.get(0), AcceptFileActivity.this));

        AlertDialog popupWindow = new AlertDialog.Builder(AcceptFileActivity.this).setView(customView).create();
        popupWindow.show();

        // The option is shown as unlocked, with the price and lock hidden, because this dialog
        // opens only for buyers of all conversions.
        checkIcon.setVisibility(View.VISIBLE);
        lockIcon.setVisibility(View.GONE);
        conversionPriceText.setVisibility(View.GONE);
        conversionTypeSubtitle.setText(getString(R.string.unlocked_conversion));

        typeConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    // The code is read from item 0 on each pass through the loop, so all items get
                    // the same value even if their own extensions differ in case.
                    mFileItemsForUpload.get(i).setLocalConversionType(Utils.getLocalConversionFromInputExtension(mFileItemsForUpload.get(0)));
                }
                startFileUpload();
                mConversionSelected = true;
                popupWindow.dismiss();

            }
        });

        popupWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancel, finish activity
                if (!mConversionSelected) {//if cancelled without choosing a conversion
                    finish();
                }
            }
        });

    }

    /**
     * Offers Publisher to PDF or to Word. The chosen code goes to both conversion fields of each
     * item before the upload; here the dialog is dismissed only after the flag is set.
     */
    public void showPublisherConversionsDialog() {

        View customView = LayoutInflater.from(AcceptFileActivity.this).inflate(R.layout.conversion_type_dialog_for_pub, null);

        LinearLayout pubToPDFConversion = (LinearLayout) customView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pubToWordConversion = (LinearLayout) customView.findViewById(R.id.pub_to_word_conversion);

        mConversionSelected = false;

        AlertDialog dialog = new AlertDialog.Builder(AcceptFileActivity.this).setView(customView).create();
        dialog.show();

        pubToPDFConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PUB2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
                }
                startFileUpload();
                mConversionSelected = true;
                dialog.dismiss();
            }
        });
        pubToWordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("CC-PUB2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("CC-PUB2DOC");
                }
                startFileUpload();
                mConversionSelected = true;
                dialog.dismiss();
            }
        });

        // Same rule as the other conversion dialogs: closing without a choice finishes the
        // activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancel, finish activity
                if (!mConversionSelected) {//if cancelled without choosing a conversion
                    finish();
                }
            }
        });
    }

    /**
     * Offers four XPS outputs. Each option tags all items alike, starts the upload, sets the
     * selection flag and then closes the dialog.
     */
    public void showXPSConversionsDialog() {

        View customView = LayoutInflater.from(AcceptFileActivity.this).inflate(R.layout.conversion_type_dialog_for_xps, null);

        LinearLayout xpsToPDFConversion = (LinearLayout) customView.findViewById(R.id.xps_to_pdf_conversion);
        LinearLayout xpsToWordConversion = (LinearLayout) customView.findViewById(R.id.xps_to_word_conversion);
        LinearLayout xpsToExcelConversion = (LinearLayout) customView.findViewById(R.id.xps_to_excel_conversion);
        LinearLayout xpsToPowerPointConversion = (LinearLayout) customView.findViewById(R.id.xps_to_powerpoint_conversion);

        mConversionSelected = false;

        AlertDialog dialog = new AlertDialog.Builder(AcceptFileActivity.this).setView(customView).create();
        dialog.show();

        xpsToPDFConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PDF");
                }
                startFileUpload();
                mConversionSelected = true;
                dialog.dismiss();
            }
        });
        xpsToWordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2DOC");
                }
                startFileUpload();
                mConversionSelected = true;
                dialog.dismiss();
            }
        });
        xpsToExcelConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2XLS");
                }
                startFileUpload();
                mConversionSelected = true;
                dialog.dismiss();
            }
        });
        xpsToPowerPointConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PPT");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PPT");
                }
                startFileUpload();
                mConversionSelected = true;
                dialog.dismiss();
            }
        });

        // The listener's parameter hides the local dialog variable, but only the flag is read
        // here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancel, finish activity
                if (!mConversionSelected) {//if cancelled without choosing a conversion
                    finish();
                }
            }
        });

    }

    /**
     * Offers a paid fast conversion or a free slower one for a batch that showConvertDialog has
     * already tagged for PDF output. This dialog sets no dismiss listener, so closing it does not
     * finish the activity.
     */
    public void showFreeConversionsDialog() {

        View customView = LayoutInflater.from(AcceptFileActivity.this).inflate(R.layout.free_conversion_layout2, null);

        LinearLayout fastConversions = (LinearLayout) customView.findViewById(R.id.fast_conversions_layout);
        LinearLayout slowConversions = (LinearLayout) customView.findViewById(R.id.slow_conversions_layout);
        TextView mItemPriceTextView = (TextView) customView.findViewById(R.id.item_price_textview);
        TextView mItemFreeTextView = (TextView) customView.findViewById(R.id.item_free_textview);

        //show localized pricing
        if (ConversionDataCenter.get(AcceptFileActivity.this).getFastConversionPrice() != null) {
            // The price and free labels are shown only when the inventory query has already stored
            // a localized price; if it has not, they keep their layout default.
            mItemPriceTextView.setVisibility(View.VISIBLE);
            mItemPriceTextView.setText("(" + ConversionDataCenter.get(AcceptFileActivity.this).getFastConversionPrice() + ")");
            mItemFreeTextView.setVisibility(View.VISIBLE);
        }


        // Kept in a field so the click handlers below can dismiss it.
        mAlertDialogConversionsInfo = new AlertDialog.Builder(AcceptFileActivity.this, R.style.AppCompatAlertDialogStyle).setView(customView).create();
        mAlertDialogConversionsInfo.show();

        fastConversions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch the in-app purchase for fast conversions
                try {
                    // A purchase can start only after helper setup has finished; its outcome
                    // arrives later in mPurchaseFinishedListener, which starts the upload on
                    // success.
                    if (mHelper != null && mHelper.mSetupDone) {
                        mHelper.launchPurchaseFlow(AcceptFileActivity.this, "com.cyvetix.publishertopdf.lifetime", REQUEST_PURCHASE_FAST_CONVERSIONS, mPurchaseFinishedListener, null);
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Purchase", "Free dialog"));
                    } else {
                        // Setup is started again with the same listener, so that a later tap may
                        // succeed, and a toast tells the user the service is not available yet.
                        mHelper.startSetup(mOnIabSetupFinishedListener);
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }

                // The dialog closes whether or not the purchase flow started, leaving the activity
                // open on the purchase or retry path.
                mAlertDialogConversionsInfo.dismiss();

            }
        });
        slowConversions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The free option uploads right away with the 2PDF tags set in showConvertDialog;
                // startFileUpload finishes the activity.
                startFileUpload();
                mAlertDialogConversionsInfo.dismiss();
            }
        });
    }
    //DIALOGS ^
}
