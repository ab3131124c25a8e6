// Stand-in for Crashlytics, which no registry serves: a crash-reporting service is not rebuilt.
// Started by the Fabric stand-in, it writes uncaught exceptions to the log, then hands them on.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler next;

    public void start() {
        next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Only logged here, where Crashlytics itself stores the crash for upload.
        Log.e("Crashlytics", "Crash in " + thread.getName(), error);
        if (next != null) {
            next.uncaughtException(thread, error);
        }
    }
}
