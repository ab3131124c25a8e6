/*
 * Sends one Firebase Analytics event named by action, whose bundle holds a single parameter named
 * by event.
 */
package com.galnonia.vidiwallpaper.util

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsHelper {

    companion object {
        fun logEvent(analytics: FirebaseAnalytics?, action: String, event: String, value: Any) {
            val bundle = Bundle()
            // Only String, Boolean and Int values are stored. Any other type leaves the bundle
            // empty, so nothing is logged; a null analytics also logs nothing.
            when (value) {
                is String -> bundle.putString(event, value)
                is Boolean -> bundle.putBoolean(event, value)
                is Int -> bundle.putInt(event, value)
            }
            if (!bundle.isEmpty) {
                analytics?.logEvent(action, bundle)
            }
        }

    }
}
