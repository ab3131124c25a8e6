/*
 * Builds the wallpaper settings screen from a preference resource. It places a banner ad above the
 * preference list and a preview button below it, and wires up the preference clicks. The
 * SettingsPresenter created in onCreate loads the billing inventory and later calls setPremium,
 * which stores the premium flag. The isPremium getter reads that stored flag back, so the ads
 * chosen in onCreateView follow whatever value was last saved. Preview goes through an
 * interstitial when one is loaded and then through a chain of wallpaper intents. The support ad
 * enables or disables the SHOW_ADS preference as it loads, opens and closes.
 */
package com.galnonia.vidiwallpaper.ui.settings

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.galnonia.vidiwallpaper.R
import com.galnonia.vidiwallpaper.VidiWallpaperService
import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.preference.PreferencesTool
import com.galnonia.vidiwallpaper.util.AnalyticsHelper
import com.galnonia.vidiwallpaper.util.AppSettings

class SettingsFragment : PreferenceFragment(), SettingsContract.View {
    private lateinit var presenter: SettingsPresenter
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var adRequest: AdRequest? = null
    private var adView: AdView? = null
    private var previewAd: InterstitialAd? = null
    private var supportAd: InterstitialAd? = null
    private var supportVideoAd: RewardedVideoAd? = null
    /**
     * Fixed at INTERSTITIAL, so initLayout and the SHOW_ADS click take only the interstitial path,
     * and the rewarded-video branches stay idle.
     */
    private val SUPPORT_AD_TYPE = SupportAdType.INTERSTITIAL

    /**
     * Selects which support ad initLayout creates and which show method the SHOW_ADS preference
     * calls.
     */
    enum class SupportAdType {
        INTERSTITIAL, REWARDED_VIDEO
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateView, because initLayout and setPremium look preferences up with
        // findPreference and cast the results without null checks.
        addPreferencesFromResource(R.xml.wallpaper_prefs)
        MobileAds.initialize(activity, getString(R.string.admob_publisher_id))
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)

        // The presenter constructor requests the inventory at once, so setPremium can arrive at
        // any point after this, including after the layout has been built.
        presenter = SettingsPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Built before initLayout runs, because every loadAd call in the banner, preview and
        // support ad setup reuses this single request.
        adRequest = AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice(getString(R.string.test_device_xiaomi_5s))
                .addTestDevice(getString(R.string.test_device_xiaomi_4c))
                .build()
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // Assumes the default preference view is a LinearLayout: the banner goes in at index 0 and
        // the preview button is appended at the end.
        return initLayout(v as LinearLayout)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list view only exists once the view has been created, so the divider is removed here
        // rather than in onCreate.
        val lv = view.findViewById<View>(android.R.id.list) as ListView
        lv.divider = null
    }

    override fun onResume() {
        // Each lifecycle hook forwards to whichever ads exist, using safe calls, because premium
        // users never get a banner and the rewarded ad is only created on that path.
        adView?.resume()
        supportVideoAd?.resume(activity)
        super.onResume()
    }

    override fun onPause() {
        adView?.pause()
        supportVideoAd?.pause(activity)
        super.onPause()
    }

    override fun onDestroy() {
        adView?.destroy()
        supportVideoAd?.destroy(activity)
        super.onDestroy()
    }

    /**
     * Persists the flag first so that isPremium reflects it. For premium users it hides the
     * banner, which is not destroyed, removes the buy entry and enables the touch-pause
     * preference. Otherwise it attaches the purchase flow to the buy entry.
     */
    override fun setPremium(isPremium: Boolean) {
        if (isPremium) {
            adView?.visibility = View.GONE
            PreferencesTool.instance.put(PreferencesKey.IS_PREMIUM, true)
            val otherCat = findPreference(PreferencesKey.CAT_OTHER) as PreferenceCategory
            val premiumPref = findPreference(PreferencesKey.BUY_PREMIUM)
            // Guards against repeated calls: if the buy entry was already removed, findPreference
            // returns null.
            if (premiumPref != null) {
                otherCat.removePreference(premiumPref)
            }
            val touchPausePref = findPreference(PreferencesKey.TOUCH_PAUSE)
            touchPausePref.setIcon(R.drawable.ic_touch_app_white_36dp)
            touchPausePref.isEnabled = true
            touchPausePref.isSelectable = true
            // The debug-only Consume entry calls consumePurchase. On success the presenter
            // replaces this fragment with a new instance, which rebuilds the layout and reloads
            // the inventory.
            if (AppSettings.DEBUG) {
                val consumePref = Preference(otherCat.context)
                consumePref.title = "Consume"
                consumePref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    presenter.consumePurchase()
                    true
                }
                otherCat.addPreference(consumePref)
            }
        } else {
            PreferencesTool.instance.put(PreferencesKey.IS_PREMIUM, false)
            val premiumPref = findPreference(PreferencesKey.BUY_PREMIUM)
            premiumPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                presenter.purchasePremium()
                true
            }
        }
    }

    /**
     * The cast requires the host to be SettingsActivity; any other host throws ClassCastException.
     */
    override fun showLoadingProgress(show: Boolean) {
        (activity as SettingsActivity).showLoadingProgress(show)
    }

    private fun initAdView(layout: LinearLayout) {
        adView = AdView(activity)
        adView!!.adSize = AdSize.SMART_BANNER
        adView!!.adUnitId = getString(R.string.banner_ad_unit_id)
        adView!!.loadAd(adRequest)
        layout.addView(adView, 0)
    }

    private fun initPreviewAd() {
        previewAd = InterstitialAd(activity)
        previewAd!!.adUnitId = getString(R.string.preview_ad_unit_id)
        // Only onAdClosed acts. Dismissing the ad continues into showPreview, so the preview
        // always comes after the ad. The ad is not reloaded after being shown.
        previewAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {

            }

            override fun onAdClosed() {
                showPreview()
            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdOpened() {

            }
        }
        previewAd!!.loadAd(adRequest)
    }

    /**
     * A loaded ad enables SHOW_ADS and opening it disables the preference. Closing it starts a new
     * load, which enables the preference again once that load finishes. Failed loads leave the
     * preference in its current state.
     */
    private fun initSupportAd() {
        supportAd = InterstitialAd(activity)
        supportAd!!.adUnitId = getString(R.string.support_ad_unit_id)
        supportAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                showSupportAdPref(true)
            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdOpened() {
                showSupportAdPref(false)
            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {
                supportAd?.loadAd(adRequest)
            }
        }
        supportAd!!.loadAd(adRequest)
    }

    /**
     * Works like the interstitial lifecycle, but the rewarded API takes the ad unit id on every
     * loadAd call, including the reload after close. The reward callback does nothing.
     */
    private fun initSupportVideoAd() {
        supportVideoAd = MobileAds.getRewardedVideoAdInstance(activity)
        supportVideoAd!!.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                showSupportAdPref(true)
            }

            override fun onRewardedVideoAdOpened() {
                showSupportAdPref(false)
            }

            override fun onRewardedVideoStarted() {

            }

            override fun onRewardedVideoCompleted() {

            }

            override fun onRewardedVideoAdClosed() {
                supportVideoAd?.loadAd(getString(R.string.support_video_ad_unit_id), adRequest)
            }

            override fun onRewarded(reward: RewardItem?) {

            }

            override fun onRewardedVideoAdLeftApplication() {

            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

            }
        }
        supportVideoAd!!.loadAd(getString(R.string.support_video_ad_unit_id), adRequest)
    }

    private fun initLayout(layout: LinearLayout): LinearLayout {
        // Banner and preview ads depend on the flag stored at view creation. The support ad is
        // created whether or not the user is premium.
        if (!isPremium) {
            initAdView(layout)
            initPreviewAd()
        }
        when (SUPPORT_AD_TYPE) {
            SupportAdType.INTERSTITIAL -> initSupportAd()
            SupportAdType.REWARDED_VIDEO -> initSupportVideoAd()
        }

        val pButton = Button(activity)
        pButton.text = resources.getString(R.string.preview)
        pButton.setOnClickListener { showPreviewAd() }
        layout.addView(pButton)

        val soundPref = findPreference(PreferencesKey.VIDEO_SOUND) as CheckBoxPreference
        soundPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // For android.preference checkboxes the value toggles before the click listener runs,
            // so this logs the new state. Returning true marks the click as handled.
            AnalyticsHelper.logEvent(mFirebaseAnalytics, "on_click", "video_sound", soundPref.isChecked)
            true
        }

        val showAdPref = findPreference(PreferencesKey.SHOW_ADS)
        showAdPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Shows the support ad only if it has finished loading; otherwise the click does
            // nothing.
            when (SUPPORT_AD_TYPE) {
                SupportAdType.INTERSTITIAL -> showSupportAd()
                SupportAdType.REWARDED_VIDEO -> showSupportVideoAd()
            }
            true
        }

        val appVerPref = findPreference(PreferencesKey.APP_VERSION)
        val manager = activity.packageManager
        val info = manager.getPackageInfo(
                activity.packageName, 0)
        // Shows the installed versionName of this app's own package in the summary.
        appVerPref.summary = "Ver: " + info.versionName

        return layout
    }

    private fun showPreview() {
        // Try the direct live wallpaper preview first, then fall back to the generic choosers
        try {
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(activity, VidiWallpaperService::class.java))
            // The wallpaper screen starts as a new, cleared task, separate from the settings task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } catch (e1: ActivityNotFoundException) {
                try {
                    // The last fallback is a vendor-specific wallpaper action; if no activity
                    // handles it either, an alert is shown.
                    val intent = Intent("com.bn.nook.CHANGE_WALLPAPER")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                } catch (e2: ActivityNotFoundException) {
                    showPreviewAlert()
                    // Returns early so the settings activity stays open while the alert is
                    // visible.
                    return
                }

            }

        }

        // Reached only after one of the intents has started, so settings close once the wallpaper
        // UI is open.
        activity.finish()
    }

    private fun showPreviewAd() {
        // Premium users, or anyone whose ad has not loaded yet, go straight to the preview;
        // otherwise the preview waits for the ad to close.
        if (!isPremium) {
            if (previewAd?.isLoaded == true) {
                previewAd?.show()
                return
            }
        }
        showPreview()
    }

    private fun showPreviewAlert() {
        AlertDialog.Builder(activity)
                .setTitle("No application found on device to open a live wallpaper preview, it might not be supported on your device.")
                .setPositiveButton("OK", null).show()
    }

    private fun showSupportAd() {
        if (supportAd?.isLoaded == true) {
            supportAd?.show()
        }
    }

    private fun showSupportVideoAd() {
        if (supportVideoAd?.isLoaded == true) {
            supportVideoAd?.show()
        }
    }

    /**
     * Enabled, selectable and the icon always change together, so the entry never looks active
     * while the ad cannot be shown.
     */
    private fun showSupportAdPref(show: Boolean) {
        val showAdPref = findPreference(PreferencesKey.SHOW_ADS)
        showAdPref.isEnabled = show
        showAdPref.isSelectable = show
        if (show) {
            showAdPref.setIcon(R.drawable.ic_monetization_on_white_36dp)
        } else {
            showAdPref.setIcon(R.drawable.ic_monetization_on_disabled_white_36dp)
        }
    }

    private val isPremium: Boolean
        get() = PreferencesTool.instance.get(PreferencesKey.IS_PREMIUM, false)
}
