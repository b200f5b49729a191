// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which is not served here. It starts nothing remote:
// it logs the kits it is given and keeps the application context, which the Remote Config stand-in
// uses to read its defaults resource (FirebaseRemoteConfig.getInstance() takes no context).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Context context;

    public static void with(Context c, Kit... kits) {
        context = c.getApplicationContext();
        for (Kit kit : kits) Log.i("Fabric", "started " + kit.getClass().getSimpleName());
    }

    /** The application context given to with(), or null before it. */
    public static Context getContext() {
        return context;
    }
}
