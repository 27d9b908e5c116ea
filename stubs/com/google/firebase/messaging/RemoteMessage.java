// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a pushed message.
package com.google.firebase.messaging;

public class RemoteMessage {
}
