package com.galnonia.vidiwallpaper

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.ListView
import com.android.vending.billing.IInAppBillingService
import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.ui.settings.SettingsActivity
import com.galnonia.vidiwallpaper.ui.settings.SettingsFragment
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper until the condition holds, while Checkout's and ExoPlayer's threads work. */
fun idleUntil(condition: () -> Boolean) {
    // The loop runs at most 500 rounds with a 10 ms sleep each, so it gives up after about five
    // seconds plus idling time.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

/** Opens the settings screen as the launcher does, and waits until the inventory has loaded. */
fun openSettings(): SettingsActivity {
    val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    // The buy entry gets its click listener only once the inventory has loaded, so this marks the
    // screen as ready. The ?. keeps polling while the entry itself is absent.
    idleUntil { settingsFragment(activity).findPreference(PreferencesKey.BUY_PREMIUM)?.onPreferenceClickListener != null }
    return activity
}

fun settingsFragment(activity: SettingsActivity) =
    activity.fragmentManager.findFragmentByTag("SettingsFragment") as SettingsFragment

fun settingsList(fragment: PreferenceFragment) = fragment.view!!.findViewById<ListView>(android.R.id.list)

/**
 * Items are matched by identity against the adapter. first throws NoSuchElementException if the
 * preference is not in the list.
 */
fun positionIn(list: ListView, preference: Preference) = (0 until list.adapter.count).first { list.adapter.getItem(it) === preference }

/** A tap on the preference's row in the list. */
fun clickPreference(fragment: PreferenceFragment, key: String) = clickPreference(fragment, fragment.findPreference(key))

fun clickPreference(fragment: PreferenceFragment, preference: Preference) {
    val list = settingsList(fragment)
    val position = positionIn(list, preference)
    // The click goes through the ListView's item-click path, as a tap on the row would, and the
    // looper is then idled so posted work completes before the caller checks anything.
    list.performItemClick(null, position, list.adapter.getItemId(position))
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The host's Google Play billing service, which this machine lacks: billing is supported, nothing
 * is owned, and every purchase ends unpaid (the user cancels).
 */
class FakeBillingService : IInAppBillingService.Stub() {
    /**
     * Each entry is "type:sku" as passed to getBuyIntent.
     */
    val buyRequests = CopyOnWriteArrayList<String>()

    /**
     * Builds a response with RESPONSE_CODE set and an empty list under each named key; for
     * example, response(0, "DETAILS_LIST") gives code 0 and an empty DETAILS_LIST.
     */
    private fun response(code: Int, vararg lists: String) = Bundle().apply {
        putInt("RESPONSE_CODE", code)
        lists.forEach { putStringArrayList(it, ArrayList()) }
    }

    /**
     * Code 0 with all three purchase lists empty reports that nothing is owned.
     */
    private fun owned() = response(0, "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST")

    /**
     * 0 is the billing API's OK code, so billing is reported as supported.
     */
    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?) = 0
    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String?, type: String?, extras: Bundle?) = 0
    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skus: Bundle?) = response(0, "DETAILS_LIST")
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, token: String?) = owned()
    override fun getPurchaseHistory(apiVersion: Int, packageName: String?, type: String?, token: String?, extras: Bundle?) = owned()
    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, payload: String?): Bundle {
        buyRequests.add("$type:$sku")
        // Code 1 is the billing API's user-cancelled response, so no purchase ever completes.
        return response(1)
    }
    /**
     * The extras variant records its request through getBuyIntent too.
     */
    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String?, sku: String?, type: String?, payload: String?, extras: Bundle?) =
        getBuyIntent(apiVersion, packageName, sku, type, payload)
    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String?, skus: MutableList<String>?, sku: String?, type: String?, payload: String?) = response(1)
    /**
     * 8 is the billing API's item-not-owned code, so every consume attempt fails.
     */
    override fun consumePurchase(apiVersion: Int, packageName: String?, token: String?) = 8
    override fun stub(apiVersion: Int, packageName: String?, type: String?) = 0

    companion object {
        fun install() = FakeBillingService().also {
            // Robolectric's bindService for this package-qualified intent then connects to this
            // object as the service binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                ComponentName("com.android.vending", "InAppBillingService"), it)
        }
    }
}

/** Firebase's upload service is out of reach: the events that the app logs are kept here. */
@Implements(FirebaseAnalytics::class)
class RecordingAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // Replaces the real logEvent for every FirebaseAnalytics instance while the shadow is
        // configured. params are kept as given, even when null.
        events.add(name to params)
    }

    companion object {
        /**
         * The list is static and survives between tests, so each test that reads it clears it
         * first.
         */
        val events = CopyOnWriteArrayList<Pair<String, Bundle?>>()
    }
}
