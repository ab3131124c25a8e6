/*
 * Singleton wrapper around the default SharedPreferences that reads and writes String, Boolean and
 * Int values by key. init has to run first: it sets the preferences reference and fills
 * PreferencesKey's names. Before init, get on a supported type throws TypeCastException, while put
 * and clear throw NullPointerException through "!!". Writes use apply, so they reach storage
 * asynchronously.
 */
package com.galnonia.vidiwallpaper.preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PreferencesTool private constructor() {

    companion object {
        val instance: PreferencesTool by lazy { Holder.instance }
    }

    private var preferences: SharedPreferences? = null

    fun init(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        PreferencesKey.instance.init(context)
    }



    /**
     * The runtime type of default decides which typed getter is used; for example, get(key, false)
     * calls getBoolean. Any other type, such as Long, returns default without reading storage.
     * Before init the safe call yields null, which turns into the TypeCastException.
     */
    @Suppress("UNCHECKED_CAST", "USELESS_CAST")
    operator fun <T: Any> get(key: String, default: T): T {
        when (default) {
            is String -> return preferences?.getString(key, default) as T? ?: throw TypeCastException("null cannot be cast to non-null type T")
            is Boolean -> return preferences?.getBoolean(key, default) as T? ?: throw TypeCastException("null cannot be cast to non-null type T")
            is Int -> return preferences?.getInt(key, default) as T? ?: throw TypeCastException("null cannot be cast to non-null type T")
            else -> return default
        }
    }

    /**
     * Values of any type other than String, Boolean or Int are silently dropped. Each call opens
     * and applies its own editor.
     */
    fun put(key: String, value: Any) {
        when (value) {
            is String -> {
                preferences!!.edit().putString(key, value).apply()
            }
            is Boolean -> {
                preferences!!.edit().putBoolean(key, value).apply()
            }
            is Int -> {
                preferences!!.edit().putInt(key, value).apply()
            }
        }
    }

    fun clear() {
        // This removes every entry in the default preferences file, not only the keys named in
        // PreferencesKey.
        preferences!!.edit().clear().apply()
    }

    private object Holder {
        val instance = PreferencesTool()
    }
}
