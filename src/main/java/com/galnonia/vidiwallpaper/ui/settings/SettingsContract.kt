/*
 * Pairs a settings view that shows premium status and loading with a presenter that buys or
 * consumes premium.
 */
package com.galnonia.vidiwallpaper.ui.settings

interface SettingsContract {

  interface View {
    fun setPremium(isPremium: Boolean)
    fun showLoadingProgress(show: Boolean)
  }

  interface Presenter {
    fun purchasePremium()
    fun consumePurchase()
  }
}
