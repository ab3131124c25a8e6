/*
 * Holds app-wide constants; TAG is the log tag passed to MyLog.
 */
package com.galnonia.vidiwallpaper.util

class AppSettings {
    companion object {
        val TAG = "VidiWallpaper"
        val DEBUG = false
    }
}
