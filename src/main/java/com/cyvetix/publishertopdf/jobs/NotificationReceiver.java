/*
 * Posts the Notification carried by an ordered broadcast, unless an earlier receiver changed the
 * result code to cancel it. Discount broadcasts and other broadcasts use different extra keys for
 * the notification and its ID.
 */
package com.cyvetix.publishertopdf.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Last receiver of the ordered ACTION_SHOW_NOTIFICATION / ACTION_SHOW_DISCOUNT_NOTIFICATION
 * broadcasts: posts the notification they carry unless a visible screen cancelled the result.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any result code other than RESULT_OK, set earlier in the ordered broadcast, drops the
        // notification.
        if (getResultCode() != Activity.RESULT_OK)
            return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; creating one again with the same ID leaves the
        // existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("Conversions", "Conversions", NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel("Promotions", "Promotions", NotificationManager.IMPORTANCE_DEFAULT));
        }

        if ("com.cyvetix.publishertopdf.ACTION_SHOW_DISCOUNT_NOTIFICATION".equals(intent.getAction())) {
            Notification notification = intent.getParcelableExtra("discount_notification");
            // A missing ID extra gives 0, so notifications sent without one replace each other.
            manager.notify(intent.getIntExtra("discount_notification_request", 0), notification);
        } else {
            Notification notification = intent.getParcelableExtra("NOTIFICATION");
            manager.notify(intent.getIntExtra("REQUEST_CODE", 0), notification);
        }
    }
}
