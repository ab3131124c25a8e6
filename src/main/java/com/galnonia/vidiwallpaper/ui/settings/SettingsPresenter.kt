/*
 * Handles in-app billing for the single premium SKU through the Checkout object owned by
 * SettingsActivity. Construction loads the inventory and reports premium status to the view. A
 * successful purchase flow sets premium directly. Consuming the stored purchase replaces the
 * fragment on success, which creates a new presenter and reloads the inventory. mPurchase holds
 * the state shared between the inventory callback, the purchase listener and consumePurchase.
 */
package com.galnonia.vidiwallpaper.ui.settings

import com.galnonia.vidiwallpaper.util.MyLog
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase

class SettingsPresenter(frag: SettingsFragment) : SettingsContract.Presenter {
    private val SKU_PREMIUM = "premium"
    private val mView: SettingsContract.View = frag
    /**
     * Captured at construction, which happens in the fragment's onCreate while the activity is
     * attached.
     */
    private val mActivity: SettingsActivity = frag.activity as SettingsActivity
    private var mPurchase: Purchase? = null

    private val inventoryCallback = object : Inventory.Callback {
        override fun onLoaded(products: Inventory.Products) {
            MyLog.d("org.solovyev.android.checkout", "Inventory loaded" + products.toString())
            val product = products.get(ProductTypes.IN_APP)
            // Keeps the purchased premium item, or null if there is none, so consumePurchase has a
            // token to use.
            mPurchase = product.getPurchaseInState(SKU_PREMIUM, Purchase.State.PURCHASED)
            // Premium only if in-app products are supported and the SKU is owned; unsupported
            // billing counts as not premium.
            mView.setPremium(product.supported && product.isPurchased(SKU_PREMIUM))
        }
    }
    private val purchaseListener = object : EmptyRequestListener<Purchase>() {
        override fun onSuccess(purchase: Purchase) {
            mPurchase = purchase
            mView.setPremium(true)
        }
    }
    private val consumeListener = object : EmptyRequestListener<Any>() {
        override fun onSuccess(result: Any) {
            mView.showLoadingProgress(false)
            // A new fragment re-runs onCreate, so the fresh presenter reloads the inventory and
            // the view reflects the consumed purchase.
            mActivity.fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment(), "SettingsFragment").commit()
        }

        override fun onError(response: Int, e: Exception) {
            mView.showLoadingProgress(false)
        }
    }

    init {
        reloadInventory()
    }

    override fun purchasePremium() {
        mActivity.getCheckout().startPurchaseFlow(ProductTypes.IN_APP, SKU_PREMIUM, null, purchaseListener)
    }

    override fun consumePurchase() {
        // Snapshotted before the asynchronous wait. If no purchase is known, nothing is consumed
        // and no progress indicator appears.
        val purchase = mPurchase
        mActivity.getCheckout().whenReady(object : Checkout.EmptyListener() {
            override fun onReady(requests: BillingRequests) {
                if (purchase != null) {
                    mView.showLoadingProgress(true)
                    requests.consume(purchase.token, consumeListener)
                }
            }
        })
    }

    private fun reloadInventory() {
        // Asks for all owned purchases along with the details of the premium in-app SKU.
        val request = Inventory.Request.create().loadAllPurchases().loadSkus(ProductTypes.IN_APP, SKU_PREMIUM)
        mActivity.getCheckout().loadInventory(request, inventoryCallback)
    }
}
