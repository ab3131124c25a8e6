/*
 * Application subclass that keeps one Billing instance for the app's whole lifetime. On startup it
 * turns on crash reporting outside debug builds and sets up the shared preferences singleton.
 * Activities reach both through the companion helpers, which cast the activity's application to
 * this class.
 */
package com.galnonia.vidiwallpaper

import android.app.Activity
import android.app.Application

import com.crashlytics.android.Crashlytics
import com.galnonia.vidiwallpaper.preference.PreferencesTool
import com.galnonia.vidiwallpaper.util.AppSettings
import com.galnonia.vidiwallpaper.util.Encryption

import io.fabric.sdk.android.Fabric

import org.solovyev.android.checkout.Billing

class VidiWallpaper : Application() {

    /**
     * Billing is built with this application as its context and gets its public key from the
     * getPublicKey override below.
     */
    private val mBilling = Billing(this, object : Billing.DefaultConfiguration() {
        override fun getPublicKey(): String {
            val encrypted_base64_encoded_key = "Kig7O38GKCACAAYQAQdHJFYaVyMzKHMqKC8PJCwwUS1jKiYvJAY5Onc9LC8wFhVYGh9FGhVcUVg4VnghB1wmUzggAENgUhovCS1FHUEtDVYMLQYRJjpHIlgOElMFPANULAJ1HioXKyN5AldUVCwGEEMUXCoMIg4kWgodNgE1LzQjAAAgLhQIVy9VKl1jEwcHFE4hEkc/B144FToVBgR5FyYPMzMaIEJeDlh3MSEMKl5EBCgAKyQkC3xeGxsXBSkKHCRqBjpdDCkENQAhOwsMDAEbLQVrEyYZXjEzGFcPIgQMJUIUCjVnOl4YNzc6Nl0JO0EFABUUKA9dCApCLlQ9UltfQjcaBQwtPVplDRoLMAMTL31fG10qIj4YGjl9LCEeAiRCNA5aBVcmIF8FIgABFwwHLSwkUkFeAwctLlkkEC8fNw0DCVgVL1ADID0oVAoFMyYXLVdaHxgACXgOCylrXhpYCBZJD0ADNSlFUgItEQYnMgECGh9kCQoBCy4bIHEGIhkJIywwKC4="
            // The key is not kept as plain text here; Encryption.decrypt builds it from the stored
            // string each time it is asked for.
            return Encryption.decrypt(encrypted_base64_encoded_key, "developer@mail.example")
        }
    })

    override fun onCreate() {
        super.onCreate()

        if (!AppSettings.DEBUG) {
            Fabric.with(this, Crashlytics())
        }

        // This must run before any PreferencesTool get, put or clear, because the preferences
        // reference stays null until init. It also fills in the key names in PreferencesKey.
        PreferencesTool.instance.init(this)
    }

    companion object {
        fun get(activity: Activity): VidiWallpaper {
            // The "as" cast throws ClassCastException if the running application is not this
            // class.
            return activity.application as VidiWallpaper
        }

        fun getBilling(activity: Activity): Billing {
            val application = get(activity)
            return application.mBilling
        }
    }
}
