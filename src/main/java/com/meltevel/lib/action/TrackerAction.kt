/*
 * Bridges JavaScript in a WebView to Firebase Analytics and Adjust. Event strings are split into a
 * name and an optional JSON payload, and the payload becomes a Bundle for Firebase. Purchases also
 * send Adjust a revenue looked up by cost code, and names in adjustEvents send the token at the
 * same index in adjustTokens.
 */
package com.meltevel.lib.action

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.firebase.analytics.FirebaseAnalytics
import com.meltevel.lib.activity.CallActivity
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class TrackerAction (private val activity: CallActivity): Action() {
    val analytics = FirebaseAnalytics.getInstance(activity)

    val allows = "login,register,end_tutorial,join_alliance,purchase,user_link_wallet";
    val adjustEvents = arrayOf("login", "register", "level_5_achived", "end_tutorial")
    // Adjust event tokens, matched by index to the names in adjustEvents
    val adjustTokens = arrayOf("irvle5", "kin1qy", "ky67oa", "e08b0k")

    val TAG = "TRACKER"

    /**
     * Posted to the UI thread because WebView calls interface methods on a background thread.
     */
    @JavascriptInterface
    fun view (name: String) = activity.runOnUiThread {
        analytics.setCurrentScreen(activity, name, name)
    }

    /**
     * Splits at the first colon, so login:{"level":3} gives name login and a one-entry bundle,
     * while plain login is logged with an empty bundle.
     */
    @JavascriptInterface
    fun event(event: String) = event.indexOf(':').let { i ->
        val name: String
        val data: JSONObject?

        if (i >= 0)
        {
            name = event.substring(0, i)
            data = str2json(event.substring(i+1))
        }
        else
        {
            name = event
            data = null
        }

        val bundle = json2bundle(data)

        analytics.logEvent(name, bundle)

        if (name == "purchase") {
            val id = data?.getString("product_id")!!
            val cc = data.getInt("costCode")
            // revenue in USD, indexed by cost code
            val cv = doubleArrayOf(0.0, 0.99, 4.99, 9.99, 19.99, 49.99, 99.99, 199.99, 299.99, 499.99).getOrNull(cc);
            // A cost code outside 0..9, such as 12, makes getOrNull return null, so only a warning
            // is logged and Adjust gets nothing.
            if (cv != null) {
                val adjustEvent = AdjustEvent("yuc99k");
                adjustEvent.setRevenue(cv, "USD");
                Adjust.trackEvent(adjustEvent);
            } else {
                Log.w(TAG, "Unknown cost code $cc, revenue not tracked.")
            }
        }

        else if (adjustEvents.indexOf(name) >= 0) {
            val adjustEvent = AdjustEvent(adjustTokens[adjustEvents.indexOf(name)]);
            Adjust.trackEvent(adjustEvent);
        }
    }

    @JavascriptInterface
    fun property(name: String, value: String) {
        analytics.setUserProperty(name, value)
    }

    @JavascriptInterface
    fun id(id: String) {
        analytics.setUserId(id)
    }

    /**
     * Only text starting with a brace is parsed; other text or malformed JSON yields null, which
     * json2bundle turns into an empty Bundle.
     */
    fun str2json(data: String): JSONObject? {
        try {
            if (data[0] == '{')
                return JSONObject(data)
        } catch (ex: JSONException) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", ex)
        }
        return null
    }

    fun json2map(json: JSONObject?): Map<String, Any> = HashMap<String, Any>().also { map ->
        if (json==null) return@also
        json.keys().forEach { key ->
            val value = json.get(key)
            map[key] = value
        }
    }

    /**
     * Only String, Int and Double values are copied; booleans, longs, arrays and nested objects
     * are dropped without notice.
     */
    fun json2bundle(json: JSONObject?) = Bundle().also { bundle ->
        if (json == null) return@also
        json.keys().forEach { key ->
            when (val value = json[key]) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Double -> bundle.putDouble(key, value)
            }
        }
    }
}
