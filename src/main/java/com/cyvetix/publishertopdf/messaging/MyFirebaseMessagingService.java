/*
 * Any incoming push message, whatever its payload, triggers a new round of conversion polling, and
 * its content is never read.
 */
package com.cyvetix.publishertopdf.messaging;

import app.conversion.ConversionManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    ConversionManager.schedulePolling();
  }
}
