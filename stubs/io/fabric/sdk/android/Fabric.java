// Stand-in for Fabric (io.fabric.sdk.android): starting the reporting kits only logs through android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "started with " + kits.length + " kit(s)");
    }
}
