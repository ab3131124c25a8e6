/*
 * Thin static wrappers that pass debug and error messages straight to Android's Log.
 */
package com.galnonia.vidiwallpaper.util

import android.util.Log

class MyLog {
    companion object {
        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
        }
    }
}
