package com.cyvetix.publishertopdf;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    //billing

    private ArrayList<String> mAdditionalSkuList;
    private IabHelper mHelper;
    private boolean mSubscribed;

    private PersistantStorage mPersistantStorage;
    private boolean mRestorePurchase;
    private boolean mCancelled;
    private boolean mFileInProcess;
    private boolean mFilePickerActivityFound;
    private boolean mSortByDate;

    private CoordinatorLayout mCoordinatorLayout;
    private boolean mStarsTouched = false;
    private int mStarsValue = 0;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (mFilePickerActivityFound) {
            switch (id) {
                case R.id.action_device_files:
                    if (!mSubscribed) {
                        mCancelled = mPersistantStorage.loadFileCanceled();
                        mFileInProcess = mPersistantStorage.loadFileInProcess();
                    }
                    if (!mSubscribed && mFileInProcess && (!mCancelled)) {
                        Snackbar.make(mCoordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT).setAction
                                (getString(R.string.upgrade), new View.OnClickListener() {
                                    @Override
                                    public void onClick(@SuppressWarnings("unused") View view) {
                                        startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                                    }
                                }).show();
                    }
                    else {
                        if (Build.VERSION.SDK_INT >= 23) {
                            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                if (mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased()) {
                                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                }
                                intent.setType("*/*");
                                startActivityForResult(intent, 101);
                            }
                            else {
                                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.storage_dialog_info, null);
                                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(dialogView)
                                        .setPositiveButton(getString(R.string.ok_i_understand), null).create();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                                        dialog.dismiss();
                                    }
                                });

                            }
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            if (mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased()) {
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }
                            intent.setType("*/*");
                            startActivityForResult(intent, 101);
                        }
                    }
                    break;
                case R.id.action_cloud_files:
                    if (!mSubscribed) {
                        mCancelled = mPersistantStorage.loadFileCanceled();
                        mFileInProcess = mPersistantStorage.loadFileInProcess();
                    }
                    if (!mSubscribed && mFileInProcess && (!mCancelled)) {
                        Snackbar.make(mCoordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT).setAction
                                (getString(R.string.upgrade), new View.OnClickListener() {
                                    @Override
                                    public void onClick(@SuppressWarnings("unused") View view) {
                                        startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                                    }
                                }).show();
                    }
                    else {
                        if (Build.VERSION.SDK_INT >= 23) {
                            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                if (mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased()) {
                                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                }
                                intent.setType("*/*");
                                startActivityForResult(intent, 101);
                            }
                            else {
                                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.storage_dialog_info, null);
                                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(dialogView).setPositiveButton
                                        (getString(R.string.ok_i_understand), null).create();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                                        dialog.dismiss();
                                    }
                                });

                            }
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            if (mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased()) {
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }
                            intent.setType("*/*");
                            startActivityForResult(intent, 101);
                        }
                    }
                    break;
                case R.id.action_sort:
                    updateUI();
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.sort_dialog, null);
                    final RadioButton mRadioButtonByDate = (RadioButton) dialogView.findViewById(R.id.radio_button_sort_date);
                    final RadioButton mRadioButtonByName = (RadioButton) dialogView.findViewById(R.id.radio_button_sort_name);
                    if (mSortByDate) {
                        mRadioButtonByDate.setChecked(true);
                    }
                    else {
                        mRadioButtonByName.setChecked(true);
                    }
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(dialogView).setNegativeButton
                            (getString(R.string.cancel), null).setPositiveButton(getString(R.string.ok), null).create();
                    dialog.show();
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mRadioButtonByDate.isChecked()) {
                                mPersistantStorage.storeSortByDate(true);
                                mSortByDate = true;
                            }
                            else {
                                mSortByDate = false;
                                mPersistantStorage.storeSortByDate(false);
                            }
                            updateUI();
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.action_purchace:
                    startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                    break;
                case R.id.action_restore:
                    if (mHelper != null) {
                        mRestorePurchase = true;
                        try {
                            mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.action_conversions:
                    startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                    break;
                case R.id.action_contact:
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("support@acme.example")));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@acme.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");
                    emailIntent = Intent.createChooser(emailIntent, getString(R.string.contact_us_via));
                    PackageManager packageManager = MainActivity.this.getPackageManager();
                    List activitiesEmail = packageManager.queryIntentActivities(emailIntent, 0);
                    boolean isActivitySafeEmail = activitiesEmail.size() > 0;
                    if (isActivitySafeEmail) {
                        startActivity(emailIntent);
                    }
                    else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.action_rate:
                    @SuppressLint("InflateParams") View mView = LayoutInflater.from(MainActivity.this).inflate
                            (R.layout.review_us_dialog, null);
                    final ImageView one_star = (ImageView) mView.findViewById(R.id.star_one);
                    final ImageView two_star = (ImageView) mView.findViewById(R.id.star_two);
                    final ImageView three_star = (ImageView) mView.findViewById(R.id.star_three);
                    final ImageView four_star = (ImageView) mView.findViewById(R.id.star_four);
                    final ImageView five_star = (ImageView) mView.findViewById(R.id.star_five);
                    final TextView info_line = (TextView) mView.findViewById(R.id.review_info_line);
                    final TextView thank_you = (TextView) mView.findViewById(R.id.review_thank_you);
                    final EditText editText = (EditText) mView.findViewById(R.id.review_edit_text);
                    final Button mButtonReview = (Button) mView.findViewById(R.id.review_button);
                    final LinearLayout progressBar = (LinearLayout) mView.findViewById(R.id.review_progress);
                    final LinearLayout starsLayout = (LinearLayout) mView.findViewById(R.id.review_stars_layout);
                    final LinearLayout reviewInfo= (LinearLayout) mView.findViewById(R.id.review_info);
                    final ProgressBar progressBar1 = (ProgressBar) mView.findViewById(R.id.review_bar);
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (UI)", "Options menu"));
                    if (!mPersistantStorage.loadReviewDescription().equals("")) {
                        editText.setText(mPersistantStorage.loadReviewDescription());
                    }
                    switch (mPersistantStorage.loadReviewStars()) {
                        case 0:
                            one_star.setImageResource(R.drawable.empty_star);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            mStarsValue = 0;
                            break;
                        case 1:
                            one_star.setImageResource(R.drawable.stars_one);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.one_star));
                            mStarsValue = 1;
                            break;
                        case 2:
                            one_star.setImageResource(R.drawable.stars_two);
                            two_star.setImageResource(R.drawable.stars_two);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.two_star));
                            mStarsValue = 2;
                            break;
                        case 3:
                            one_star.setImageResource(R.drawable.stars_three);
                            two_star.setImageResource(R.drawable.stars_three);
                            three_star.setImageResource(R.drawable.stars_three);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.three_star));
                            mStarsValue = 3;
                            break;
                        case 4:
                            one_star.setImageResource(R.drawable.stars_four);
                            two_star.setImageResource(R.drawable.stars_four);
                            three_star.setImageResource(R.drawable.stars_four);
                            four_star.setImageResource(R.drawable.stars_four);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.four_star));
                            mStarsValue = 4;
                            break;
                        case 5:
                            one_star.setImageResource(R.drawable.stars_five);
                            two_star.setImageResource(R.drawable.stars_five);
                            three_star.setImageResource(R.drawable.stars_five);
                            four_star.setImageResource(R.drawable.stars_five);
                            five_star.setImageResource(R.drawable.stars_five);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.five_star));
                            mStarsValue = 5;
                            break;
                        default:
                            one_star.setImageResource(R.drawable.empty_star);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            mStarsValue = 0;
                            break;
                    }
                    final Dialog dialog2 = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(mView).create();
                    dialog2.show();
                    one_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_one);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.one_star));

                            mStarsTouched = true;
                            mStarsValue = 1;
                        }
                    });

                    two_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_two);
                            two_star.setImageResource(R.drawable.stars_two);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.two_star));

                            mStarsTouched = true;
                            mStarsValue = 2;
                        }
                    });

                    three_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_three);
                            two_star.setImageResource(R.drawable.stars_three);
                            three_star.setImageResource(R.drawable.stars_three);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.three_star));

                            mStarsTouched = true;
                            mStarsValue = 3;
                        }
                    });

                    four_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_four);
                            two_star.setImageResource(R.drawable.stars_four);
                            three_star.setImageResource(R.drawable.stars_four);
                            four_star.setImageResource(R.drawable.stars_four);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.four_star));

                            mStarsTouched = true;
                            mPersistantStorage.storeReviewStars(4);
                            Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (Stars)", "4"));
                            String appPackageName = getPackageName();
                            try {
                                dialog2.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                dialog2.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }

                        }
                    });

                    five_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_five);
                            two_star.setImageResource(R.drawable.stars_five);
                            three_star.setImageResource(R.drawable.stars_five);
                            four_star.setImageResource(R.drawable.stars_five);
                            five_star.setImageResource(R.drawable.stars_five);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.five_star));

                            mStarsTouched = true;
                            mPersistantStorage.storeReviewStars(5);
                            Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (Stars)", "5"));
                            String appPackageName = getPackageName();
                            try {
                                dialog2.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                dialog2.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }

                        }
                    });

                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@SuppressWarnings("unused") View v) {
                            editText.setCursorVisible(true);
                        }
                    });

                    mButtonReview.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("unused")
                        @Override
                        public void onClick(View v) {

                            if (mStarsTouched) {
                                mPersistantStorage.storeReviewDescription(editText.getText().toString());
                                mPersistantStorage.storeReviewStars(mStarsValue);
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar1.setVisibility(View.VISIBLE);
                                reviewInfo.setVisibility(View.INVISIBLE);
                                Handler h1 = new Handler(MainActivity.this.getMainLooper());
                                Runnable myRunnable1 = new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar1.setVisibility(View.GONE);
                                        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                                        alphaAnimation.setDuration(450);
                                        thank_you.setVisibility(View.VISIBLE);
                                        thank_you.startAnimation(alphaAnimation);
                                    }
                                };
                                h1.postDelayed(myRunnable1, 1350);

                                Handler h2 = new Handler(MainActivity.this.getMainLooper());
                                Runnable myRunnable2 = new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog2.dismiss();
                                    }
                                };
                                h2.postDelayed(myRunnable2, 2550);
                                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (Stars)", String.valueOf(mStarsValue)));
                            }
                            else {
                                ObjectAnimator anim1 = ObjectAnimator.ofFloat(starsLayout, "rotation", 0f, 5f);
                                anim1.setDuration(100);
                                anim1.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim1.start();

                                ObjectAnimator anim2 = ObjectAnimator.ofFloat(starsLayout, "rotation", 5f, -5f);
                                anim2.setDuration(100);
                                anim2.setStartDelay(100);
                                anim2.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim2.start();

                                ObjectAnimator anim3 = ObjectAnimator.ofFloat(starsLayout, "rotation", -5f, 0f);
                                anim3.setDuration(100);
                                anim3.setStartDelay(200);
                                anim3.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim3.start();
                            }
                        }
                    });
                    break;
                case R.id.action_recommend_us:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme conversion apps");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.acme.example/mobileApps");
                    sendIntent.setType("text/plain");
                    sendIntent = Intent.createChooser(sendIntent, getString(R.string.recommend_us));
                    startActivity(sendIntent);
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Recommend app", "Share link"));
                    break;
            }
        }
        else {
            switch (id) {
                case R.id.action_convert:
                    if (!mSubscribed) {
                        mCancelled = mPersistantStorage.loadFileCanceled();
                        mFileInProcess = mPersistantStorage.loadFileInProcess();
                    }
                    if (!mSubscribed && mFileInProcess && (!mCancelled)) {
                        Snackbar.make(mCoordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT).
                                setAction(getString(R.string.upgrade), new View.OnClickListener() {
                                    @Override
                                    public void onClick(@SuppressWarnings("unused") View view) {
                                        startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                                    }
                                }).show();
                    }
                    else {
                        if (Build.VERSION.SDK_INT >= 23) {
                            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(MainActivity.this, FileChooserListActivity.class);
                                startActivityForResult(intent, 104);
                            }
                            else {
                                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.storage_dialog_info, null);
                                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(dialogView)
                                        .setPositiveButton(getString(R.string.ok_i_understand), null).create();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);

                                        dialog.dismiss();
                                    }
                                });

                            }
                        }
                        else {
                            Intent intent = new Intent(MainActivity.this, FileChooserListActivity.class);
                            startActivityForResult(intent, 104);
                        }
                    }
                    break;
                case R.id.action_sort:
                    updateUI();
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.sort_dialog, null);
                    final RadioButton mRadioButtonByDate = (RadioButton) dialogView.findViewById(R.id.radio_button_sort_date);
                    final RadioButton mRadioButtonByName = (RadioButton) dialogView.findViewById(R.id.radio_button_sort_name);
                    if (mSortByDate) {
                        mRadioButtonByDate.setChecked(true);
                    }
                    else {
                        mRadioButtonByName.setChecked(true);
                    }
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(dialogView).setNegativeButton
                            (getString(R.string.cancel), null).setPositiveButton(getString(R.string.ok), null).create();
                    dialog.show();
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mRadioButtonByDate.isChecked()) {
                                mPersistantStorage.storeSortByDate(true);
                                mSortByDate = true;
                            }
                            else {
                                mSortByDate = false;
                                mPersistantStorage.storeSortByDate(false);
                            }
                            updateUI();
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.action_purchace:
                    startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                    break;
                case R.id.action_restore:
                    if (mHelper != null) {
                        mRestorePurchase = true;
                        try {
                            mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.action_conversions:
                    startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                    break;
                case R.id.action_contact:
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("support@acme.example")));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@acme.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");
                    emailIntent = Intent.createChooser(emailIntent, getString(R.string.contact_us_via));
                    PackageManager packageManager = MainActivity.this.getPackageManager();
                    List activitiesEmail = packageManager.queryIntentActivities(emailIntent, 0);
                    boolean isActivitySafeEmail = activitiesEmail.size() > 0;
                    if (isActivitySafeEmail) {
                        startActivity(emailIntent);
                    }
                    else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.action_rate:
                    @SuppressLint("InflateParams") View mView = LayoutInflater.from(MainActivity.this).inflate
                            (R.layout.review_us_dialog, null);
                    final ImageView one_star = (ImageView) mView.findViewById(R.id.star_one);
                    final ImageView two_star = (ImageView) mView.findViewById(R.id.star_two);
                    final ImageView three_star = (ImageView) mView.findViewById(R.id.star_three);
                    final ImageView four_star = (ImageView) mView.findViewById(R.id.star_four);
                    final ImageView five_star = (ImageView) mView.findViewById(R.id.star_five);
                    final TextView info_line = (TextView) mView.findViewById(R.id.review_info_line);
                    final TextView thank_you = (TextView) mView.findViewById(R.id.review_thank_you);
                    final EditText editText = (EditText) mView.findViewById(R.id.review_edit_text);
                    final Button mButtonReview = (Button) mView.findViewById(R.id.review_button);
                    final LinearLayout progressBar = (LinearLayout) mView.findViewById(R.id.review_progress);
                    final LinearLayout starsLayout = (LinearLayout) mView.findViewById(R.id.review_stars_layout);
                    final LinearLayout reviewInfo= (LinearLayout) mView.findViewById(R.id.review_info);
                    final ProgressBar progressBar1 = (ProgressBar) mView.findViewById(R.id.review_bar);
                    if (!mPersistantStorage.loadReviewDescription().equals("")) {
                        editText.setText(mPersistantStorage.loadReviewDescription());
                    }
                    switch (mPersistantStorage.loadReviewStars()) {
                        case 0:
                            one_star.setImageResource(R.drawable.empty_star);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            break;
                        case 1:
                            one_star.setImageResource(R.drawable.stars_one);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.one_star));
                            break;
                        case 2:
                            one_star.setImageResource(R.drawable.stars_two);
                            two_star.setImageResource(R.drawable.stars_two);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.two_star));
                            break;
                        case 3:
                            one_star.setImageResource(R.drawable.stars_three);
                            two_star.setImageResource(R.drawable.stars_three);
                            three_star.setImageResource(R.drawable.stars_three);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.three_star));
                            break;
                        case 4:
                            one_star.setImageResource(R.drawable.stars_four);
                            two_star.setImageResource(R.drawable.stars_four);
                            three_star.setImageResource(R.drawable.stars_four);
                            four_star.setImageResource(R.drawable.stars_four);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.four_star));
                            break;
                        case 5:
                            one_star.setImageResource(R.drawable.stars_five);
                            two_star.setImageResource(R.drawable.stars_five);
                            three_star.setImageResource(R.drawable.stars_five);
                            four_star.setImageResource(R.drawable.stars_five);
                            five_star.setImageResource(R.drawable.stars_five);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.five_star));
                            break;
                        default:
                            one_star.setImageResource(R.drawable.empty_star);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            break;
                    }
                    final Dialog dialog2 = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle).setView(mView).create();
                    dialog2.show();
                    one_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_one);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.one_star));

                            mStarsTouched = true;
                            mStarsValue = 1;
                        }
                    });

                    two_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_two);
                            two_star.setImageResource(R.drawable.stars_two);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.two_star));

                            mStarsTouched = true;
                            mStarsValue = 2;
                        }
                    });

                    three_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_three);
                            two_star.setImageResource(R.drawable.stars_three);
                            three_star.setImageResource(R.drawable.stars_three);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.three_star));

                            mStarsTouched = true;
                            mStarsValue = 3;
                        }
                    });

                    four_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_four);
                            two_star.setImageResource(R.drawable.stars_four);
                            three_star.setImageResource(R.drawable.stars_four);
                            four_star.setImageResource(R.drawable.stars_four);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.four_star));

                            mStarsTouched = true;
                            mPersistantStorage.storeReviewStars(4);
                            Answers.getInstance().logCustom(new CustomEvent("Rate app").putCustomAttribute("Stars", "4"));
                            String appPackageName = getPackageName();
                            try {
                                dialog2.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                dialog2.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });

                    five_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_five);
                            two_star.setImageResource(R.drawable.stars_five);
                            three_star.setImageResource(R.drawable.stars_five);
                            four_star.setImageResource(R.drawable.stars_five);
                            five_star.setImageResource(R.drawable.stars_five);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.five_star));

                            mStarsTouched = true;
                            mPersistantStorage.storeReviewStars(5);
                            Answers.getInstance().logCustom(new CustomEvent("Rate app").putCustomAttribute("Stars", "5"));
                            String appPackageName = getPackageName();
                            try {
                                dialog2.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                dialog2.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }

                        }
                    });

                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@SuppressWarnings("unused") View v) {
                            editText.setCursorVisible(true);
                        }
                    });

                    mButtonReview.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("unused")
                        @Override
                        public void onClick(View v) {

                            if (mStarsTouched) {
                                mPersistantStorage.storeReviewDescription(editText.getText().toString());
                                mPersistantStorage.storeReviewStars(mStarsValue);
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar1.setVisibility(View.VISIBLE);
                                reviewInfo.setVisibility(View.INVISIBLE);
                                Handler h1 = new Handler(MainActivity.this.getMainLooper());
                                Runnable myRunnable1 = new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar1.setVisibility(View.GONE);
                                        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                                        alphaAnimation.setDuration(450);
                                        thank_you.setVisibility(View.VISIBLE);
                                        thank_you.startAnimation(alphaAnimation);
                                    }
                                };
                                h1.postDelayed(myRunnable1, 1350);

                                Handler h2 = new Handler(MainActivity.this.getMainLooper());
                                Runnable myRunnable2 = new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog2.dismiss();
                                    }
                                };
                                h2.postDelayed(myRunnable2, 2550);
                                Answers.getInstance().logCustom(new CustomEvent("Rate app").putCustomAttribute("Stars", String.valueOf(mStarsValue)));
                            }
                            else {
                                ObjectAnimator anim1 = ObjectAnimator.ofFloat(starsLayout, "rotation", 0f, 5f);
                                anim1.setDuration(100);
                                anim1.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim1.start();

                                ObjectAnimator anim2 = ObjectAnimator.ofFloat(starsLayout, "rotation", 5f, -5f);
                                anim2.setDuration(100);
                                anim2.setStartDelay(100);
                                anim2.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim2.start();

                                ObjectAnimator anim3 = ObjectAnimator.ofFloat(starsLayout, "rotation", -5f, 0f);
                                anim3.setDuration(100);
                                anim3.setStartDelay(200);
                                anim3.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim3.start();
                            }
                        }
                    });
                    break;
                case R.id.action_recommend_us:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme conversion apps");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.acme.example/mobileApps");
                    sendIntent.setType("text/plain");
                    sendIntent = Intent.createChooser(sendIntent, getString(R.string.contact_us_via));
                    startActivity(sendIntent);
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
