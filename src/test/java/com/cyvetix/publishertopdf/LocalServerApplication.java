package com.cyvetix.publishertopdf;

import android.app.Application;

import com.cyvetix.publishertopdf.model.AppPreferences;

/**
 * The application of every test (robolectric.properties): it points the conversion server setting at this
 * machine, so that no test reaches the address the code gives by default. Tests that start the server stand-in
 * set its port over this.
 */
public class LocalServerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new AppPreferences(this).setIpAddress("127.0.0.1:9");
    }
}
