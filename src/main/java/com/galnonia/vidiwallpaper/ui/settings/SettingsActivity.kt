/*
 * Hosts the settings fragment and owns a billing checkout for it. The checkout starts in onCreate
 * before the fragment is attached, gets activity results so purchase flows can finish, and stops
 * in onDestroy.
 */
package com.galnonia.vidiwallpaper.ui.settings

import android.content.Intent
import android.os.Bundle

import com.galnonia.vidiwallpaper.VidiWallpaper
import com.galnonia.vidiwallpaper.ui.BaseActivity

import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Checkout

class SettingsActivity : BaseActivity() {

  private var mCheckout: ActivityCheckout? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    initCheckout()
    fragmentManager.beginTransaction()
      .replace(android.R.id.content, SettingsFragment(), "SettingsFragment")
      .commit()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Passes each result to the checkout so a billing request launched here can complete.
    mCheckout?.onActivityResult(requestCode, resultCode, data)
  }

  override fun onDestroy() {
    mCheckout?.stop()
    super.onDestroy()
  }

  private fun initCheckout() {
    mCheckout = Checkout.forActivity(this, VidiWallpaper.getBilling(this))
    mCheckout?.start()
  }

  /**
   * Creates the checkout if none exists yet, so callers always get a non-null instance.
   */
  fun getCheckout(): ActivityCheckout {
    if (mCheckout == null) {
      initCheckout()
    }
    return mCheckout!!
  }
}
