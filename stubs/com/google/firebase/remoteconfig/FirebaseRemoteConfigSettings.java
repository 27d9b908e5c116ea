// Stand-in for Firebase Remote Config's settings (firebase-config), made by its Builder.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    // The builder offers no way to turn developer mode on, so it is always off.
    public boolean isDeveloperModeEnabled() {
        return false;
    }

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
