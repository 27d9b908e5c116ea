package com.cyvetix.publishertopdf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private int mPosition;
    private PersistantStorage mPersistantStorage;
    private boolean mCancelled, mSubscribed, mFileInProcess;
    private ArrayList<FileItem> mFileItemsForUpload;

    private class FileItemAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        private List<FileItem> mFileItems;

        public FileItemAdapter(List<FileItem> fileitems) {

            mFileItems = fileitems;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.recyclerview_item2, parent, false);

            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {

            /* set color */

            if (position % 2 == 1) {

                holder.mRelativeLayout.setBackgroundColor(getResources().getColor(R.color.background_2));
            } else {

                holder.mRelativeLayout.setBackgroundColor(getResources().getColor(R.color.background_3));
            }

            /* link the item to its row */

            ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).setmHolder(holder);

            /* file name without extension */

            String name = ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFilename()
                    .substring(0, ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFilename().lastIndexOf('.'));
            holder.mFileNameTextView.setText(name);

            holder.mFileStatusTextView.setText(Utils.getStringStatus(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus(), MainActivity.this));

            /* Finished file */

            if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 4) {

                holder.mFileStatusTextView.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileDate());
                holder.mFileStatusTextView.setTextColor(getResources().getColor(R.color.gray_text));

                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mProgressBar2.setVisibility(View.INVISIBLE);
                holder.mProgressBarText.setVisibility(View.INVISIBLE);

                holder.mFileStatusTextView.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileSize());
                holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));

                holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                holder.mLinearLayoutDropDownMenu.setVisibility(View.VISIBLE);

                holder.mLinearLayoutDropDownMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mPosition = position;

                        holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                        holder.mDropDownImageClicked.setVisibility(View.VISIBLE);

                        //Delay showing the dialog
                        Handler mainHandler = new Handler(getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {

                                holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                                holder.mDropDownImageClicked.setVisibility(View.INVISIBLE);

                                showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));
                            }
                        };
                        mainHandler.postDelayed(myRunnable, 30);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        mPosition = position;

                        showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));

                        return false;
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mPosition = position;

                        closeFabAnimation();

                        /* Open file, if apropriate app is installed */

                        Intent intent = new Intent();

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        File file = new File(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileUri());
                        intent.setDataAndType(Uri.fromFile(file), SoapHelper.getMimeType(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position)));


                        intent = Intent.createChooser(intent, getString(R.string.open_file));

                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                        boolean isIntentSafe = activities.size() > 0;

                        if (isIntentSafe) {

                            if (mPersistantStorage.areFastConversionsPurchased()) {
                                fileOpened();
                            }

                            startActivityForResult(intent, 102);
                        } else {

                            Toast.makeText(MainActivity.this, getString(R.string.no_app_installed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            /* Process failed */

            if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 6
                    || ConversionDataCenter.get(MainActivity.this).getFileItems()
                    .get(position).getFileStatus() == 5
                    || ConversionDataCenter.get(MainActivity.this).getFileItems()
                    .get(position).getFileStatus() == 7
                    || ConversionDataCenter.get(MainActivity.this).getFileItems()
                    .get(position).getFileStatus() == 8
                    || ConversionDataCenter.get(MainActivity.this).getFileItems()
                    .get(position).getFileStatus() == 9) {

                holder.mFileStatusTextView.setText(Utils.getStringStatus(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus(), MainActivity.this));
                holder.mFileStatusTextView.setTextColor(getResources().getColor(R.color.red));

                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mProgressBar2.setVisibility(View.INVISIBLE);
                holder.mProgressBarText.setVisibility(View.INVISIBLE);

                if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 8) {

                    holder.mTryAgain.setVisibility(View.VISIBLE);

                    holder.mTryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mPosition = position;

                            /* Animate icon */

                            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            rotateAnimation.setDuration(300);
                            holder.mTryAgain.startAnimation(rotateAnimation);

                            /* Attempt to upload again */

                            FileItem fileItemNew = new FileItem();

                            Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), fileItemNew);

                            fileItemNew.setFileStatus(1);
                            fileItemNew.setConversionStatus("RUNNING");
                            fileItemNew.setDateInMillis(System.currentTimeMillis());
                            fileItemNew.setDateInMillis(System.currentTimeMillis());

                            String extendedJobID = Utils.getExtendedJobID();
                            fileItemNew.setJobID(extendedJobID);

                            Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                    .putCustomAttribute("Try again (UI)", "List")
                                    .putCustomAttribute("Try again (Status)", "Upload failed"));

                            mFileItemsForUpload = new ArrayList<FileItem>();
                            mFileItemsForUpload.add(fileItemNew);
                            ConversionDataCenter.get(MainActivity.this).setUploadFileItems(mFileItemsForUpload);

                            // delete the old FileItem from storage
                            mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));

                            // delete the old FileItem from uploading storage
                            mPersistantStorage.deleteFileItemUploading(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));

                            //Delay starting
                            Handler mainHandler = new Handler(getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    if (mPersistantStorage.loadSubscribed()) {

                                        startFileUpload();
                                    } else {

                                        mCancelled = mPersistantStorage.loadFileCanceled();
                                        mFileInProcess = mPersistantStorage.loadFileInProcess();

                                        if (mSubscribed || !mFileInProcess || mCancelled) {

                                            showFreeConversionsDialog();
                                        } else {

                                            startFileUpload();
                                        }
                                    }
                                }
                            };
                            mainHandler.postDelayed(myRunnable, 200);
                        }
                    });

                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setVisibility(View.VISIBLE);

                    holder.mLinearLayoutDropDownMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mPosition = position;

                            holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                            holder.mDropDownImageClicked.setVisibility(View.VISIBLE);

                            //Delay showing the dialog
                            Handler mainHandler = new Handler(getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                                    holder.mDropDownImageClicked.setVisibility(View.INVISIBLE);

                                    showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));
                                }
                            };
                            mainHandler.postDelayed(myRunnable, 30);
                        }
                    });

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            mPosition = position;

                            showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));

                            return false;
                        }
                    });

                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));

                } else if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 9) { // Download failed

                    holder.mTryAgain.setVisibility(View.VISIBLE);

                    holder.mTryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mPosition = position;

                            /* Animate icon */

                            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            rotateAnimation.setDuration(300);
                            holder.mTryAgain.startAnimation(rotateAnimation);

                            /* Start the download again. */

                            FileItem fileItemNew = new FileItem();

                            Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), fileItemNew);

                            fileItemNew.setFileStatus(3);

                            ConversionDataCenter.get(MainActivity.this).setSelectedFileItemForUpload(fileItemNew);

                            // delete the old FileItem from storage
                            mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                            mPersistantStorage.deleteFileItemDownloading(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));

                            // insert the new FileItem into storage
                            mPersistantStorage.insertFileItem(fileItemNew);
                            mPersistantStorage.insertFileItemDownloading(fileItemNew);

                            Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                    .putCustomAttribute("Try again (UI)", "List")
                                    .putCustomAttribute("Try again (Status)", "Download failed"));

                            //Start downloading file
                            Handler mainHandler = new Handler(getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    startService(DownloadFileService.newIntent(MainActivity.this));

                                    updateUI();
                                }
                            };
                            mainHandler.postDelayed(myRunnable, 200);
                        }
                    });

                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setVisibility(View.VISIBLE);

                    holder.mLinearLayoutDropDownMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mPosition = position;

                            holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                            holder.mDropDownImageClicked.setVisibility(View.VISIBLE);

                            //Delay showing the dialog
                            Handler mainHandler = new Handler(getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                                    holder.mDropDownImageClicked.setVisibility(View.INVISIBLE);

                                    showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));
                                }
                            };
                            mainHandler.postDelayed(myRunnable, 30);
                        }
                    });

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            mPosition = position;

                            showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));

                            return false;
                        }
                    });

                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));

                } else {

                    holder.mTryAgain.setVisibility(View.GONE);

                    holder.mTryAgain.setOnClickListener(null);

                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setVisibility(View.VISIBLE);

                    holder.mLinearLayoutDropDownMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mPosition = position;

                            holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                            holder.mDropDownImageClicked.setVisibility(View.VISIBLE);

                            //Delay showing the dialog
                            Handler mainHandler = new Handler(getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                                    holder.mDropDownImageClicked.setVisibility(View.INVISIBLE);

                                    showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));
                                }
                            };
                            mainHandler.postDelayed(myRunnable, 30);
                        }
                    });

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            mPosition = position;

                            showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));

                            return false;
                        }
                    });

                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));

                }

            }

            /* Process running or awaiting processing */

            if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 1
                    || ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 10
                    || ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 2
                    || ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 3) {

                holder.mFileStatusTextView.setText(Utils.getStringStatus(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus(), MainActivity.this));
                holder.mFileStatusTextView.setTextColor(getResources().getColor(R.color.gray_text));

                holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                holder.mLinearLayoutDropDownMenu.setVisibility(View.GONE);

                if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 2) {

                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));

                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mProgressBar2.setVisibility(View.INVISIBLE);
                    holder.mProgressBarText.setVisibility(View.INVISIBLE);

                } else if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 1) {

                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));

                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mProgressBar2.setVisibility(View.INVISIBLE);
                    holder.mProgressBarText.setVisibility(View.INVISIBLE);

                } else if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus() == 10) { // Uploading

                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));

                    holder.mProgressBar.setVisibility(View.INVISIBLE);
                    holder.mProgressBar2.setVisibility(View.VISIBLE);

                    holder.mProgressBar2.setProgress(ConversionDataCenter.get(MainActivity.this).getUploadPercent());

                    holder.mProgressBarText.setVisibility(View.VISIBLE);
                    holder.mProgressBarText.setText(ConversionDataCenter.get(MainActivity.this).getUploadPercent() + " %");

                } else { // Downloading
                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));

                    holder.mProgressBar.setVisibility(View.INVISIBLE);
                    holder.mProgressBar2.setVisibility(View.VISIBLE);
                    holder.mProgressBar2.setProgress(ConversionDataCenter.get(MainActivity.this).getDownloadPercent());

                    holder.mProgressBarText.setVisibility(View.VISIBLE);
                    holder.mProgressBarText.setText(ConversionDataCenter.get(MainActivity.this).getDownloadPercent() + " %");
                }

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        mPosition = position;

                        showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));

                        return false;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {

            return mFileItems.size();
        }
    }
}
