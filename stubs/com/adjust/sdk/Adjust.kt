// Stand-in for the Adjust attribution SDK (com.adjust.sdk): logs each tracked event's token,
// revenue and currency under the tag "Adjust" instead of sending it.
package com.adjust.sdk

import android.util.Log

class AdjustEvent(val eventToken: String) {
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}

object Adjust {
    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        Log.i("Adjust", "event ${event.eventToken} revenue ${event.revenue} ${event.currency}")
    }
}
