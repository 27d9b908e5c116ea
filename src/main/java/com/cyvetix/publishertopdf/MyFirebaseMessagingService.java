/*
 * Starts the service built by PollService.newIntent for every incoming Firebase message, whatever
 * it contains, so the payload's only effect is to trigger polling.
 */
package com.cyvetix.publishertopdf;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * 
 * Class that handles Firebase messages
 * 
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ConversionApp";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //any incoming message starts the polling service
        startService(PollService.newIntent(this));
    }

}
