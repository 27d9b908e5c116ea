/*
 * Builds the offer notification and passes it to the app's own receivers by ordered broadcast
 * instead of posting it directly. The discount type stored in AppPreferences picks the message
 * text and the "discount_type" extra on both the tap intent and the broadcast. The call also
 * records in preferences that the discount fired and when.
 */
package com.cyvetix.publishertopdf.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.cyvetix.publishertopdf.R;
import com.cyvetix.publishertopdf.activities.MainActivity;
import com.cyvetix.publishertopdf.model.AppPreferences;

public class DiscountNotifier {

    private Context context;
    private AppPreferences jobDatabase;

    public DiscountNotifier(Context context) {
        // The application context is kept, so the notifier does not hold on to the service or
        // activity that created it.
        this.context = context.getApplicationContext();
        this.jobDatabase = new AppPreferences(this.context);
    }

    public void showDiscountNotification() {
        String notificationTitle = context.getResources().getString(R.string.todays_special_offer);
        String notificationMessage;

        // Only the exact value "FC" selects the hurry message; any other stored value, null
        // included, gets the second text and the "BE" type.
        if ("FC".equals(jobDatabase.getAppDiscountType())) {
            notificationMessage = context.getResources().getString(R.string.are_u_in_a_hurry) + " " + context.getResources().getString(R.string.then_check_out_offer);
        } else {
            notificationMessage = context.getResources().getString(R.string.have_more_work_to_do) + " " + context.getResources().getString(R.string.then_check_out_offer);
        }

        // Intent
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("discount_notification", true);

        if ("FC".equals(jobDatabase.getAppDiscountType())) {
            notificationIntent.putExtra("discount_type", "FC");
        } else {
            notificationIntent.putExtra("discount_type", "BE");
        }

        // Request code 0 with FLAG_UPDATE_CURRENT: an existing PendingIntent for the same
        // MainActivity intent is reused, and these extras replace its old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Promotions");

        builder.setSmallIcon(R.drawable.ic_stat_star_celebrate)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setColor(context.getResources().getColor(R.color.red))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_publisher_top_round));
        Notification notification = builder.build();

        Intent broadcastNotificationIntent = new Intent("com.cyvetix.publishertopdf.ACTION_SHOW_DISCOUNT_NOTIFICATION");

        if ("FC".equals(jobDatabase.getAppDiscountType())) {
            broadcastNotificationIntent.putExtra("discount_type", "FC");
        } else {
            broadcastNotificationIntent.putExtra("discount_type", "BE");
        }

        // The fired flag and start time are saved before the broadcast goes out, so they are set
        // whether or not any receiver shows the notification.
        jobDatabase.setAppDiscountFired(true);
        jobDatabase.setDiscountStartedTime(System.currentTimeMillis());

        broadcastNotificationIntent.putExtra("discount_notification_request", 0);
        broadcastNotificationIntent.putExtra("discount_notification", notification);

        context.sendOrderedBroadcast(broadcastNotificationIntent, "com.cyvetix.publishertopdf.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }
}
