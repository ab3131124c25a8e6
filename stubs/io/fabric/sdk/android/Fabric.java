// Stand-in for Fabric's SDK, which no registry serves: a crash-reporting service is not rebuilt.
// It keeps only what VidiWallpaper calls: Fabric.with(context, kits) starts each kit.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static Fabric with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            kit.start();
        }
        // A fresh object each call, unlike Fabric's singleton.
        return new Fabric();
    }
}
