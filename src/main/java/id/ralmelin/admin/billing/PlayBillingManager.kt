package id.ralmelin.admin.billing

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Google Play subscription over the Play Billing client library. A completed purchase is only
 * handed to [onPurchased] (the server verifies it); where Play is missing the purchase ends with a
 * message through [onMessage].
 */
class PlayBillingManager(
    context: Context,
    private val onPurchased: (productId: String, purchaseToken: String, orderId: String) -> Unit,
    private val onMessage: (String) -> Unit,
) : PurchasesUpdatedListener {
    private val client = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    private var details: ProductDetails? = null

    /** Connects and, once ready, puts the base plan's price of [productId] into [priceText]. */
    fun connect(productId: String, basePlanId: String, priceText: MutableState<String?>) {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingResponseCode.OK) return
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build()
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { _, list ->
                    details = list.firstOrNull()
                    offer(basePlanId)?.pricingPhases?.pricingPhaseList?.lastOrNull()?.let { priceText.value = "${it.formattedPrice}/bln" }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun offer(basePlanId: String) = details?.subscriptionOfferDetails?.firstOrNull { it.basePlanId == basePlanId }

    /** Opens Play's purchase sheet for the base plan; without Play it only reports that. */
    fun launchPurchase(activity: Activity, basePlanId: String) {
        val productDetails = details
        val offer = offer(basePlanId)
        if (!client.isReady || productDetails == null || offer == null) {
            onMessage("Google Play tidak tersedia di perangkat ini.")
            return
        }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offer.offerToken).build()),
        ).build()
        val result = client.launchBillingFlow(activity, params)
        if (result.responseCode != BillingResponseCode.OK) onMessage("Pembelian Google Play gagal dibuka (${result.responseCode}).")
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingResponseCode.OK -> purchases.orEmpty()
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .forEach { onPurchased(it.products.firstOrNull().orEmpty(), it.purchaseToken, it.orderId.orEmpty()) }
            BillingResponseCode.USER_CANCELED -> onMessage("Pembelian Google Play dibatalkan.")
            else -> onMessage("Pembelian Google Play gagal (${result.responseCode}).")
        }
    }

    fun destroy() {
        client.endConnection()
    }
}
