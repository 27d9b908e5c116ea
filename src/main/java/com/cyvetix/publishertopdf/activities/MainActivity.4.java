package com.cyvetix.publishertopdf.activities;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.iap.IapManager;
import com.cyvetix.publishertopdf.model.AppPreferences;
import com.cyvetix.publishertopdf.model.ConversionUtils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.a_2;

/**
 * Hosts the main screen. The code shown builds the rate-the-app dialog and registers the broadcast
 * receivers for upload, download, conversion and discount events.
 */
public class MainActivity extends AppCompatActivity {

    private AppPreferences settings;
    private RecyclerView recyclerView;
    private LinearLayout containerLayout;
    private FrameLayout bannerContainer;
    private IapManager iapManager;
    private FirebaseAnalytics firebaseAnalytics;
    private a_2 remoteConfigClient;

    private BroadcastReceiver uploadProgressReceiver;
    private BroadcastReceiver progressStartReceiver;
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver conversionDoneReceiver;
    private BroadcastReceiver conversionReceiver;
    private BroadcastReceiver discountReceiver;

    private boolean stateFlag;

    /**
     * Builds and shows the review dialog. The saved star count and description are restored first,
     * then each star gets a click handler. Stars four and five send the user to the store at once.
     * Stars one to three only take effect once Submit is pressed.
     */
    private void showReviewDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View alertDialogView = inflater.inflate(R.layout.review_us_dialog, null);

        final ImageView oneStar = (ImageView) alertDialogView.findViewById(R.id.star_one);
        final ImageView twoStars = (ImageView) alertDialogView.findViewById(R.id.star_two);
        final ImageView threeStars = (ImageView) alertDialogView.findViewById(R.id.star_three);
        final ImageView fourStars = (ImageView) alertDialogView.findViewById(R.id.star_four);
        final ImageView fiveStars = (ImageView) alertDialogView.findViewById(R.id.star_five);
        final TextView helpWithWhat =  (TextView) alertDialogView.findViewById(R.id.review_info_line);
        final TextView thankYou = (TextView) alertDialogView.findViewById(R.id.review_thank_you);
        final EditText writeSomething = (EditText) alertDialogView.findViewById(R.id.review_edit_text);
        final Button submitButton = (Button) alertDialogView.findViewById(R.id.review_button);
        final LinearLayout progress = (LinearLayout) alertDialogView.findViewById(R.id.review_progress);
        final LinearLayout reviewStars = (LinearLayout) alertDialogView.findViewById(R.id.review_stars_layout);
        final LinearLayout reviewInfo = (LinearLayout) alertDialogView.findViewById(R.id.review_info);
        final ProgressBar reviewProgress = (ProgressBar) alertDialogView.findViewById(R.id.review_bar);

        final ImageView[] imageViews = {oneStar, twoStars, threeStars, fourStars, fiveStars};

        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                .putCustomAttribute("Rate (UI)", "Options menu"));

        firebaseAnalytics.a("A_Rate_and_recommend_app", ConversionUtils.buildBundle("Rate_UI", "Options menu", null, null));

        // An empty saved description leaves the text field as inflated.
        if (!settings.getReviewDescription().equals("")) {
            writeSomething.setText(settings.getReviewDescription());
        }

        // Restore the previously saved rating; any other value shows empty stars
        switch (settings.getReviewStars()) {
            // Any saved value outside 1 to 5, including 0, shows all five stars as empty and
            // resets the count to 0.
            default:
                for (ImageView imageView : imageViews) {
                    imageView.setImageResource(2131165328);
                }
                retryCount = 0;
                break;
            case 1:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165458);
                    else imageView.setImageResource(2131165328);
                }
                retryCount = 1;
                break;
            case 2:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165460);
                    else if (imageView == twoStars) imageView.setImageResource(2131165460);
                    else imageView.setImageResource(2131165328);
                }
                retryCount = 2;
                break;
            case 3:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165459);
                    else if (imageView == twoStars) imageView.setImageResource(2131165459);
                    else if (imageView == threeStars) imageView.setImageResource(2131165459);
                    else imageView.setImageResource(2131165328);
                }
                retryCount = 3;
                break;
            case 4:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165457);
                    else if (imageView == twoStars) imageView.setImageResource(2131165457);
                    else if (imageView == threeStars) imageView.setImageResource(2131165457);
                    else if (imageView == fourStars) imageView.setImageResource(2131165457);
                    else imageView.setImageResource(2131165328);
                }
                retryCount = 4;
                break;
            case 5:
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165456);
                    else if (imageView == twoStars) imageView.setImageResource(2131165456);
                    else if (imageView == threeStars) imageView.setImageResource(2131165456);
                    else if (imageView == fourStars) imageView.setImageResource(2131165456);
                    else imageView.setImageResource(2131165456);
                }
                retryCount = 5;
                break;
        }

        // The dialog is created after the stars are restored, so it opens already showing the
        // saved rating.
        final Dialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(alertDialogView).create();

        dialog.show();

        oneStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165458);
                    else imageView.setImageResource(2131165328);
                }

                // These three handlers only record the choice in memory and turn off the automatic
                // rate prompt. Nothing is saved as the rating until Submit.
                starSelected = true;
                retryCount = 1;
                settings.setShowRateAppDialog(false);
            }
        });

        twoStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165460);
                    else if (imageView == twoStars) imageView.setImageResource(2131165460);
                    else imageView.setImageResource(2131165328);
                }

                starSelected = true;
                retryCount = 2;
                settings.setShowRateAppDialog(false);
            }
        });

        threeStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165459);
                    else if (imageView == twoStars) imageView.setImageResource(2131165459);
                    else if (imageView == threeStars) imageView.setImageResource(2131165459);
                    else imageView.setImageResource(2131165328);
                }

                starSelected = true;
                retryCount = 3;
                settings.setShowRateAppDialog(false);
            }
        });

        fourStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165457);
                    else if (imageView == twoStars) imageView.setImageResource(2131165457);
                    else if (imageView == threeStars) imageView.setImageResource(2131165457);
                    else if (imageView == fourStars) imageView.setImageResource(2131165457);
                    else imageView.setImageResource(2131165328);
                }

                // Four and five stars skip the Submit step. The rating is saved here and the store
                // page opens straight away. retryCount is not updated, so the rating saved here
                // comes from the literal value.
                starSelected = true;
                settings.setReviewStars(4);
                settings.setShowRateAppDialog(false);

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (Stars)", "4"));
                Bundle rateApp = new Bundle();
                rateApp.putInt("Rate_Stars", 4);
                firebaseAnalytics.a("A_Rate_and_recommend_app", rateApp);

                final String appPackageName = getPackageName();
                // The dialog is dismissed before the store intent is fired, so it is closed
                // whichever branch runs. The market: scheme needs a store app. When none can
                // handle it, ActivityNotFoundException falls back to the web store page. If that
                // intent also finds no handler, the exception propagates.
                try {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                } catch (ActivityNotFoundException anfe) {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        fiveStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ImageView imageView : imageViews) {
                    if (imageView == oneStar) imageView.setImageResource(2131165456);
                    else if (imageView == twoStars) imageView.setImageResource(2131165456);
                    else if (imageView == threeStars) imageView.setImageResource(2131165456);
                    else if (imageView == fourStars) imageView.setImageResource(2131165456);
                    else imageView.setImageResource(2131165456);
                }

                starSelected = true;
                settings.setReviewStars(5);
                settings.setShowRateAppDialog(false);

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute("Rate (Stars)", "5"));
                Bundle rateApp = new Bundle();
                rateApp.putInt("Rate_Stars", 5);
                firebaseAnalytics.a("A_Rate_and_recommend_app", rateApp);

                final String appPackageName = getPackageName();
                // Same store handoff as for four stars: dismiss first, try the market: scheme,
                // then fall back to the web URL when no activity handles it.
                try {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                } catch (ActivityNotFoundException anfe) {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        writeSomething.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cursor is shown only after the field is tapped.
                writeSomething.setCursorVisible(true);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit does nothing beyond the shake until a star has been tapped in this dialog
                // instance.
                if (starSelected) {
                    // The description and star count are saved before the delayed UI steps run. A
                    // dismissal during the delay still keeps the rating.
                    settings.setReviewDescription(writeSomething.getText().toString());
                    settings.setReviewStars(retryCount);

                    // While the progress layout is visible, the info section is set to INVISIBLE
                    // rather than GONE, so it keeps its space and the dialog size stays stable.
                    progress.setVisibility(View.VISIBLE);
                    reviewProgress.setVisibility(View.VISIBLE);
                    reviewInfo.setVisibility(View.INVISIBLE);

                    // This is the timed sequence on the main looper. At 1350 ms the spinner hides
                    // and "thank you" fades in over 450 ms, finishing at 1800 ms. At 2550 ms the
                    // dialog closes, leaving about 750 ms with the message fully shown.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reviewProgress.setVisibility(View.GONE);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                            alphaAnimation.setDuration(450);
                            thankYou.setVisibility(View.VISIBLE);
                            thankYou.startAnimation(alphaAnimation);
                        }
                    }, 1350);

                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 2550);

                    settings.setShowRateAppDialog(false);

                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Rate (Stars)", String.valueOf(retryCount)));
                    Bundle rateApp = new Bundle();
                    rateApp.putInt("Rate_Stars", retryCount);
                    firebaseAnalytics.a("A_Rate_and_recommend_app", rateApp);

                } else {
                    // No star chosen yet: shake the stars
                    final ObjectAnimator animation1 = ObjectAnimator.ofFloat(reviewStars, "rotation", 0f, 5f);
                    animation1.setDuration(100);
                    animation1.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation1.start();

                    final ObjectAnimator animation2 = ObjectAnimator.ofFloat(reviewStars, "rotation", 5f, -5f);
                    animation2.setDuration(100);
                    animation2.setStartDelay(100);
                    animation2.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation2.start();

                    final ObjectAnimator animation3 = ObjectAnimator.ofFloat(reviewStars, "rotation", -5f, 0f);
                    animation3.setDuration(100);
                    animation3.setStartDelay(200);
                    animation3.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation3.start();
                }
            }
        });
    }

    /**
     * This only becomes true on a star click. A rating restored from settings leaves it false, so
     * Submit shakes the stars until the user taps one again in this dialog.
     */
    private boolean starSelected = false;
    /**
     * Holds the star count chosen in the review dialog, from 0 to 5. It is filled from the saved
     * rating when the dialog opens and overwritten by star clicks. Submit reads it and saves it as
     * the review stars.
     */
    private int retryCount = 0;

    /**
     * Each receiver is registered with the app's PRIVATE permission, so only senders holding that
     * permission can deliver these actions. The receiver fields must already be assigned before
     * this runs. Registering twice without unregistering leaves duplicate registrations.
     */
    private void registerReceivers() {
        final IntentFilter uploadFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_REFRESH_UI");
        // The ACTION_REFRESH_UI action is routed to downloadReceiver, despite the name of the
        // filter variable.
        registerReceiver(downloadReceiver, uploadFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        final IntentFilter conversionDoneF = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION");
        registerReceiver(conversionDoneReceiver, conversionDoneF, "com.cyvetix.publishertopdf.PRIVATE", null);

        final IntentFilter networkErrorFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_NETWORK_NOTIFICATION");
        // ACTION_SHOW_NETWORK_NOTIFICATION is delivered to conversionReceiver.
        registerReceiver(conversionReceiver, networkErrorFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        final IntentFilter uploadProgressFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_UPLOAD_PROGRESS");
        registerReceiver(uploadProgressReceiver, uploadProgressFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        final IntentFilter progressStartFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_UPLOAD_PROGRESS_INIT");
        registerReceiver(progressStartReceiver, progressStartFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        final IntentFilter downloadProgressFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_DOWNLOAD_PROGRESS");
        registerReceiver(downloadProgressReceiver, downloadProgressFilter, "com.cyvetix.publishertopdf.PRIVATE", null);

        final IntentFilter discountFilter = new IntentFilter("com.cyvetix.publishertopdf.ACTION_SHOW_DISCOUNT_NOTIFICATION");
        registerReceiver(discountReceiver, discountFilter, "com.cyvetix.publishertopdf.PRIVATE", null);
    }

}
