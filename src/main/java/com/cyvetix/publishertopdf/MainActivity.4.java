package com.cyvetix.publishertopdf;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private boolean mFilePickerActivityFound = false;

    private ImageView mTapAddFileInfo1;
    private LinearLayout mTapPlusLayout;
    private LinearLayout mTapConversionsLayout;

    private ArrayList<FileItem> mFileItemsForUpload;

    private RecyclerView mRecyclerView;

    private IabHelper mHelper;

    private boolean mSortByDate;

    private PersistantStorage mPersistantStorage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101: system file picker
        if (requestCode == 101) {
            closeFabAnimation();

            if (resultCode == RESULT_OK && data != null) {
                getMultipleUris(data);
            }
        }

        // 104: in-app file chooser
        if (requestCode == 104) {
            closeFabAnimation();
            mFileItemsForUpload = ConversionDataCenter.get(this).getUploadFileItems();

            if (resultCode == RESULT_OK && mFileItemsForUpload != null) {
                mFileItemsForUpload = ConversionDataCenter.get(this).getUploadFileItems();
                String inputExtension = mFileItemsForUpload.get(0).getInputExtension();
                showConvertDialog(inputExtension);
            }
        }

        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void getMultipleUris(Intent data) {
        String mType;
        mFileItemsForUpload = null;
        mFileItemsForUpload = new ArrayList<FileItem>();

        // Getting intent and checking all needed variables
        if (data != null) {
            // for multiple files
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    FileItem fileName = acceptFileOnActivityResult(uri);
                    if (fileName != null)
                        mFileItemsForUpload.add(fileName);
                }
            } else {
                // For single file
                Uri uri = data.getData();
                FileItem fileItem = acceptFileOnActivityResult(uri);
                if (fileItem != null)
                    mFileItemsForUpload.add(fileItem);
            }

            if (mFileItemsForUpload.size() > 100) {
                Toast.makeText(this, getString(R.string.one_hundred_files_max) , Toast.LENGTH_LONG).show();
            } else if (mFileItemsForUpload.size() > 0) {
                if (mFileItemsForUpload.get(0).getInputExtension() != null) {
                    mType = mFileItemsForUpload.get(0).getInputExtension();

                    for (int i = 1; i < mFileItemsForUpload.size(); i++) {
                        if (!mType.equals(mFileItemsForUpload.get(i).getInputExtension())) {
                            Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show(); // Display toast
                        }
                    }
                    showConvertDialog(mType);
                } else {
                    Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show(); // Display toast
                }
            } else {
                Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show(); // Display toast
            }
        }
    }

    private void updateUI() {
        Crashlytics.log("MainActivity updateUI()");
        ConversionDataCenter.get(this).setFileItems(mPersistantStorage.loadFileItems());
        ConversionDataCenter.get(this).setFileItemsUploading(mPersistantStorage.loadFileItemsUploading());
        ConversionDataCenter.get(this).setFileItemsInProcess(mPersistantStorage.loadFileItemsProcessing());
        ConversionDataCenter.get(this).setFileItemsDownloading(mPersistantStorage.loadFileItemsDownloading());

        if (mSortByDate) {
            Utils.sortByDate(ConversionDataCenter.get(this).getFileItems());
        } else {
            Utils.sortByName(ConversionDataCenter.get(this).getFileItems());
        }

        FileItemAdapter fileItemAdapter = new FileItemAdapter(ConversionDataCenter.get(this).getFileItems());
        mRecyclerView.setAdapter(fileItemAdapter);

        if (ConversionDataCenter.get(this).getFileItems() != null && ConversionDataCenter.get(this).getFileItems().size() != 0) {
            mTapPlusLayout.setVisibility(View.GONE);
            mTapAddFileInfo1.setOnClickListener(null);
            mTapConversionsLayout.setOnClickListener(null);
        } else {
            mTapPlusLayout.setVisibility(View.VISIBLE);
            mTapPlusLayout.setAlpha(1f);
            mTapAddFileInfo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFilePickerActivityFound) {
                        fabEvents();
                    } else {
                        Intent filePicker1 = new Intent(MainActivity.this, FileChooserListActivity.class);
                        startActivityForResult(filePicker1, 104);
                    }
                }
            });

            if (mPersistantStorage.areAllConversionsPurchased()) {
                mTapConversionsLayout.setVisibility(View.VISIBLE);
                mTapConversionsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainActivity.this, SupportedConversions.class);
                        startActivity(intent);
                    }
                });
            } else {
                mTapConversionsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        Crashlytics.log("MainActivity onDestroy()");

        super.onDestroy();

        try {
            if (mHelper != null) {
                mHelper.dispose();
            }
        } catch (Exception e) {
        }

        mHelper = null;

        ConversionDataCenter.setInstance(null);
    }
}
