// Stand-in for the Google Play Billing library (com.android.billingclient.api): no store behind it.
// It knows every sku asked for, answers every purchase flow unpaid (USER_CANCELED), and holds only
// the purchases that a test records with recordPurchase, until they are consumed. Logged under "Billing".
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log
import java.util.UUID

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String)

class Purchase(val skus: ArrayList<String>, val purchaseToken: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, details: List<SkuDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails, val accountId: String?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        private var accountId: String? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setObfuscatedAccountId(accountId: String) = apply { this.accountId = accountId }
        fun build() = BillingFlowParams(skuDetails!!, accountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = BillingClient.SkuType.INAPP
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val purchases = ArrayList<Purchase>()

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * This only returns the builder, and build does not require it, whereas the library's
         * build fails when pending purchases were not enabled.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    /**
     * This reports setup OK at once on the calling thread, unlike the Play Billing library, which
     * connects to the Play Store service and calls back later.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        Log.i(TAG, "connected")
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * This answers at once with one detail per requested sku, carrying only the sku. The library
     * queries the store and answers later with fuller details.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, detailsListener: SkuDetailsResponseListener) {
        Log.i(TAG, "sku details ${params.type} ${params.skus}")
        detailsListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.map { SkuDetails(it) })
    }

    /** The store's flow, answered unpaid: the purchase listener gets USER_CANCELED. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Log.i(TAG, "billing flow ${params.skuDetails.sku} for account ${params.accountId}: unpaid")
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, purchasesListener: PurchasesResponseListener) {
        Log.i(TAG, "purchases ${params.productType}: ${purchases.size}")
        purchasesListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), ArrayList(purchases))
    }

    fun consumeAsync(params: ConsumeParams, consumeListener: ConsumeResponseListener) {
        val found = purchases.removeAll { it.purchaseToken == params.purchaseToken }
        Log.i(TAG, "consume ${params.purchaseToken}: $found")
        val code = if (found) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        consumeListener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }

    /** Records a paid purchase of sku; only a test calls this. */
    fun recordPurchase(sku: String): Purchase {
        val purchase = Purchase(arrayListOf(sku), UUID.randomUUID().toString())
        purchases.add(purchase)
        return purchase
    }

    companion object {
        private const val TAG = "Billing"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
