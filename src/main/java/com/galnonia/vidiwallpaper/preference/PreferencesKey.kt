/*
 * Holds the SharedPreferences key names, read from string resources, in mutable companion fields.
 * Each field keeps its initial value until init runs on the singleton, which PreferencesTool.init
 * does at startup. Any code that reads a key before then gets the initial value instead of the
 * resource.
 */
package com.galnonia.vidiwallpaper.preference

import android.content.Context

import com.galnonia.vidiwallpaper.R

class PreferencesKey private constructor() {

    /**
     * Although this is called on the instance, it writes shared companion fields, so the values
     * are seen by every caller. Calling it again just reads the resources again.
     */
    fun init(context: Context) {
        CAT_OTHER = context.getString(R.string.cat_other_key)
        VIDEO_NAME = context.getString(R.string.video_name_key)
        VIDEO_SOUND = context.getString(R.string.video_sound_key)
        AUDIO_SLIDER = context.getString(R.string.audio_slider_key)
        SCALE_MODE = context.getString(R.string.scale_mode_key)
        TOUCH_PAUSE = context.getString(R.string.touch_pause_key)
        SHOW_ADS = context.getString(R.string.show_ads_key)
        BUY_PREMIUM = context.getString(R.string.buy_premium_key)
        APP_VERSION = context.getString(R.string.app_version_key)
        IS_PREMIUM = context.getString(R.string.is_premium_key)
    }

    private object Holder {
        val instance = PreferencesKey()
    }

    companion object {
        /**
         * The lazy delegate reads the holder object the first time it is accessed, so only one
         * instance is ever created.
         */
        val instance: PreferencesKey by lazy { Holder.instance }

        var CAT_OTHER = ""

        var VIDEO_NAME = ""

        var VIDEO_SOUND = ""

        var AUDIO_SLIDER = ""

        var SCALE_MODE = ""

        var TOUCH_PAUSE = ""

        var SHOW_ADS = ""

        var BUY_PREMIUM = ""

        var APP_VERSION = ""

        var IS_PREMIUM = ""
    }
}
