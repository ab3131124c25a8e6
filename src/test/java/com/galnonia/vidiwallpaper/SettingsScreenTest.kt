/*
 * Robolectric tests of the settings screen, opened through openSettings, with a FakeBillingService
 * bound in place of Play billing and RecordingAnalytics collecting events. They cover the screen's
 * layout and stored defaults, the preview button's chain of wallpaper intents, the purchase flow
 * and premium state, the support ad entry, and the sound, scale-mode and loading views. The tests
 * share state through PreferencesTool and the static event list, so setUp binds a new billing fake
 * and empties the list before each test. The layout is read by child position, so the tests depend
 * on the banner coming first and the Preview button coming last.
 */
package com.galnonia.vidiwallpaper

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceGroup
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.preference.PreferencesTool
import com.galnonia.vidiwallpaper.ui.settings.SettingsActivity
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class SettingsScreenTest {
    private lateinit var billing: FakeBillingService
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test binds the Play billing intent to a new fake, whose buyRequests list records
        // every purchase attempt.
        billing = FakeBillingService.install()
        // The event list lives in a companion object and outlives single tests, so it has to be
        // emptied here.
        RecordingAnalytics.events.clear()
    }

    private fun layout(activity: SettingsActivity) = settingsFragment(activity).view as LinearLayout

    private fun clickPreview(activity: SettingsActivity) {
        // The Preview button is taken as the last child of the fragment's LinearLayout, and the
        // banner AdView, when present, as the first.
        val layout = layout(activity)
        (layout.getChildAt(layout.childCount - 1) as Button).performClick()
    }

    /** Lets the package manager answer these actions, and startActivity fail for any other. */
    private fun chooserFor(vararg actions: String) {
        val packageManager = shadowOf(app.packageManager)
        // Each action gets its own component, named Chooser0, Chooser1 and so on by index, and its
        // filter carries the DEFAULT category because implicit startActivity only resolves
        // activities that declare it.
        actions.forEachIndexed { i, action ->
            val component = ComponentName("com.android.wallpaper", "Chooser$i")
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // With checkActivities on, startActivity throws for any intent that no registered activity
        // answers, so only the actions passed here can succeed.
        shadowOf(app).checkActivities(true)
    }

    @Test
    fun appStartsAndSettingsOpen() {
        val activity = openSettings()
        // Building the activity also creates the manifest's Application, which is expected to be
        // VidiWallpaper and to have installed Crashlytics as the default uncaught exception
        // handler.
        assertTrue(app is VidiWallpaper)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is Crashlytics)
        // The PreferencesKey constants must equal the string resources, so keys used in code and
        // keys named by resources stay the same.
        assertEquals(app.getString(R.string.video_name_key), PreferencesKey.VIDEO_NAME)
        assertEquals(app.getString(R.string.is_premium_key), PreferencesKey.IS_PREMIUM)
        // getBilling must return one shared instance, which is compared by identity.
        assertTrue(VidiWallpaper.getBilling(activity) === VidiWallpaper.getBilling(activity))

        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView).visibility)
        val layout = layout(activity)
        assertTrue(layout.getChildAt(0) is AdView)
        assertEquals("Preview", (layout.getChildAt(layout.childCount - 1) as Button).text)
        // The settings list is expected to draw no divider between rows.
        assertNull(layout.findViewById<ListView>(android.R.id.list).divider)
        val fragment = settingsFragment(activity)
        assertEquals("Ver: 1.0", fragment.findPreference(PreferencesKey.APP_VERSION).summary)
        // The fake reports nothing owned, so premium is stored as false. Reading with a default of
        // true proves the value was really written and not just defaulted.
        assertFalse(PreferencesTool.instance[PreferencesKey.IS_PREMIUM, true])

        // A second opening, with the values already stored.
        openSettings()
    }

    @Test
    fun previewOpensLiveWallpaperChangeForTheServiceAndFinishes() {
        // Only the live-wallpaper change action resolves, so the preview must use it, name the
        // service in EXTRA_LIVE_WALLPAPER_COMPONENT, and finish the screen.
        chooserFor(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        val activity = openSettings()
        clickPreview(activity)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.action)
        assertEquals(ComponentName(app, VidiWallpaperService::class.java),
            started.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun previewFallsBackToTheChooserThenToNook() {
        // The change action is unregistered here, so starting it throws and the preview moves on
        // to the generic live wallpaper chooser.
        chooserFor(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
        var activity = openSettings()
        clickPreview(activity)
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)

        // Removing Chooser0 makes the chooser action unresolvable again. chooserFor then reuses
        // the name Chooser0 for the Nook action, so that action is the next one in the chain to
        // succeed.
        shadowOf(app.packageManager).removeActivity(ComponentName("com.android.wallpaper", "Chooser0"))
        chooserFor("com.bn.nook.CHANGE_WALLPAPER")
        activity = openSettings()
        clickPreview(activity)
        assertEquals("com.bn.nook.CHANGE_WALLPAPER", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun previewWithNoChooserShowsTheAlertAndStaysOpen() {
        // No action is registered, so every attempt fails. An alert dialog is shown instead and
        // the activity stays open.
        chooserFor()
        val activity = openSettings()
        clickPreview(activity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun buyStartsThePurchaseFlowForPremiumAndStaysUnpaid() {
        val activity = openSettings()
        clickPreference(settingsFragment(activity), PreferencesKey.BUY_PREMIUM)
        // The purchase call reaches the billing service through work that is not done by the time
        // the click returns, so the test polls until getBuyIntent has been called.
        idleUntil { billing.buyRequests.isNotEmpty() }
        // "inapp:premium" is the type and sku that getBuyIntent joins. The fake answers code 1,
        // the purchase ends cancelled, and premium must stay false.
        assertEquals(listOf("inapp:premium"), billing.buyRequests)
        assertFalse(PreferencesTool.instance[PreferencesKey.IS_PREMIUM, true])
    }

    @Test
    fun premiumHidesBannerRemovesBuyAndEnablesTouchPause() {
        val activity = openSettings()
        val fragment = settingsFragment(activity)
        // Calling setPremium twice checks that a repeat call, with the banner already hidden and
        // the buy entry already removed, leaves the same state.
        fragment.setPremium(true)
        fragment.setPremium(true)
        assertTrue(PreferencesTool.instance[PreferencesKey.IS_PREMIUM, false])
        assertEquals(View.GONE, layout(activity).getChildAt(0).visibility)
        assertNull(fragment.findPreference(PreferencesKey.BUY_PREMIUM))
        val touchPause = fragment.findPreference(PreferencesKey.TOUCH_PAUSE)
        assertTrue(touchPause.isEnabled)
        // Premium must enable the touch-pause option and give it an icon.
        assertNotNull(touchPause.icon)
        // Consume is for debug builds only.
        val other = fragment.findPreference(PreferencesKey.CAT_OTHER) as PreferenceGroup
        // No entry titled "Consume" may appear under the Other category in this build.
        assertTrue((0 until other.preferenceCount).none { other.getPreference(it).title == "Consume" })

        // Turning premium off again must write false back to storage.
        fragment.setPremium(false)
        assertFalse(PreferencesTool.instance[PreferencesKey.IS_PREMIUM, true])
    }

    @Test
    fun storedPremiumBuildsTheLayoutWithoutBanner() {
        // If premium is stored before the activity opens, the banner must be left out of the
        // layout entirely, not just hidden.
        PreferencesTool.instance.put(PreferencesKey.IS_PREMIUM, true)
        val activity = openSettings()
        assertFalse(layout(activity).getChildAt(0) is AdView)
    }

    @Test
    fun supportEntryFollowsTheSupportAd() {
        val activity = openSettings()
        val fragment = settingsFragment(activity)
        val support = fragment.findPreference(PreferencesKey.SHOW_ADS)
        assertFalse(support.isEnabled)
        // supportAd is private, so it is read through reflection and its AdListener callbacks are
        // driven by hand. The support entry is enabled only while an ad is loaded and not yet
        // opened.
        val ad = fragment.javaClass.getDeclaredField("supportAd").apply { isAccessible = true }.get(fragment) as InterstitialAd
        ad.adListener.onAdLoaded()
        assertTrue(support.isEnabled)
        clickPreference(fragment, PreferencesKey.SHOW_ADS)
        // Once the ad has opened the entry is disabled again, and closing the ad must start
        // loading the next one.
        ad.adListener.onAdOpened()
        assertFalse(support.isEnabled)
        ad.adListener.onAdClosed()
        assertTrue(ad.isLoading)
    }

    @Test
    fun soundTapStoresValueAndLogsEvent() {
        val activity = openSettings()
        val fragment = settingsFragment(activity)
        // One tap toggles the checkbox from its default, unchecked, to checked. The new value is
        // written to storage.
        clickPreference(fragment, PreferencesKey.VIDEO_SOUND)
        assertTrue((fragment.findPreference(PreferencesKey.VIDEO_SOUND) as CheckBoxPreference).isChecked)
        assertTrue(PreferencesTool.instance[PreferencesKey.VIDEO_SOUND, false])
        // Exactly one event is expected: "on_click" with a "video_sound" parameter that holds the
        // new Boolean.
        val (name, params) = RecordingAnalytics.events.single()
        assertEquals("on_click", name)
        assertEquals(true, params!!.get("video_sound"))
    }

    @Test
    fun scaleModeStoresTheChosenValue() {
        val activity = openSettings()
        val fragment = settingsFragment(activity)
        clickPreference(fragment, PreferencesKey.SCALE_MODE)
        // Row 1 of the scale-mode dialog is picked. The stored value must be the stretched value
        // resource, and the entry shown must be "Stretched".
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 1, 1)
        // Idling the main looper runs whatever the click posted before storage is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.scale_mode_stretched_value), PreferencesTool.instance[PreferencesKey.SCALE_MODE, ""])
        assertEquals("Stretched", (fragment.findPreference(PreferencesKey.SCALE_MODE) as ListPreference).entry)
    }

    @Test
    fun loadingViewShowsAndHidesWithItsMessage() {
        val activity = openSettings()
        val message = activity.findViewById<TextView>(R.id.messageTextView)
        // With a message, the overlay and the message text both become visible. The fragment's
        // one-argument call with false hides both again.
        activity.showLoadingProgress(true, "Consuming")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingView).visibility)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals("Consuming", message.text.toString())
        settingsFragment(activity).showLoadingProgress(false)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView).visibility)
        assertEquals(View.GONE, message.visibility)
    }
}

