// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): the pushed message's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
