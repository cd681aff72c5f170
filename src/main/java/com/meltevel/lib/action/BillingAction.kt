/*
 * Runs Google Play in-app purchases for a fixed list of six products and reports outcomes back
 * through activity.call. The client connects in init, and only after a successful setup are
 * product details fetched asynchronously into skuMap. buy reads from that map, so it can only
 * launch a flow once the details for that product have arrived. Results of a purchase come back
 * through onPurchasesUpdated, while check and consumeAll query owned purchases and consume them by
 * token.
 */
package com.meltevel.lib.action

import android.util.Log
import android.webkit.JavascriptInterface
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.meltevel.lib.activity.CallActivity

class BillingAction(private val activity:CallActivity) : Action(), ConsumeResponseListener, BillingClientStateListener, PurchasesUpdatedListener {

    private val TAG = "BILLING"
    val skuList = listOf("lok_pkg_1", "lok_pkg_2", "lok_pkg_3", "lok_pkg_4", "lok_pkg_5", "lok_pkg_6")
    /**
     * Filled only by the details query in onBillingSetupFinished, keyed by product id; empty until
     * that callback has returned OK.
     */
    val skuMap = HashMap<String, SkuDetails>()
    var client: BillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build()

    var isConnected = false

    init {
        client.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any non-OK setup result leaves skuMap empty, and nothing here reconnects.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()
            client.querySkuDetailsAsync(params) { result, detailList ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (details in detailList!!) {
                        val sku = details.sku
                        skuMap[sku] = details
                    }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.i(TAG, "onBillingServiceDisconnected()")
    }

    @JavascriptInterface
    fun consume(token: String) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
        client.consumeAsync(params, this)
    }

    @JavascriptInterface
    fun buy(s: String) {
        // Expects "id^x^sku": for "u42^n^lok_pkg_3" the account id is u42 and the product is
        // lok_pkg_3, while the middle field is ignored. Fewer than three fields makes arr[2]
        // throw.
        val arr = s.split("^")
        val id = arr[0]
        val sku = arr[2]
        // The `!!` requires the product's details to already be in skuMap.
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuMap[sku]!!).setObfuscatedAccountId(id).build()
        client.launchBillingFlow(activity, params)
    }

    /**
     * Not exposed to JavaScript; consumes every owned in-app purchase without reporting any of
     * them.
     */
    fun consumeAll() {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build()) { result, purchaseList ->
            for (purchase in purchaseList) {
                val token = purchase.purchaseToken
                consume(token)
            }
        }
    }

    @JavascriptInterface
    fun check() {
        // Reports only the first owned purchase, as "sku^token", then consumes it. Any further
        // purchases wait for later calls.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build()) { result, purchaseList ->
            // nothing pending to report
            if (purchaseList.isEmpty()) {
                return@queryPurchasesAsync
            }
            val purchase = purchaseList[0]
            activity.call(purchase.skus[0] + "^" + purchase.purchaseToken)
            val token = purchase.purchaseToken
            consume(token)
        }
    }

    override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {

    }

    /**
     * Each response code maps to one message: USER_CANCELED sends "cancel", the listed failure
     * codes send "error", and OK sends each purchase token separately. ITEM_ALREADY_OWNED and any
     * unlisted code send nothing.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // item already owned
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // handle cancellation
            activity.call("cancel")
        } else if (result.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || result.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || result.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE || result.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR || result.responseCode == BillingClient.BillingResponseCode.ERROR || result.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED || result.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            // handle error
            activity.call("error")
        } else if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // success
            if (purchases != null) {
                for (purchase in purchases) {
                    activity.call(purchase.purchaseToken)
                }
            }
        }
    }

}
