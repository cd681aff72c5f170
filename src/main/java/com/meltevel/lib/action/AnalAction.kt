/*
 * Bridges page JavaScript to Firebase Analytics and the Facebook app-event logger. Both loggers
 * are created with the object, and collection is switched on in init before any bridge call can
 * arrive. send turns a JSON string into a Bundle via json2bundle and gives that same Bundle to
 * both loggers, while view, prop and id reach Firebase only.
 */
package com.meltevel.lib.action

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.meltevel.lib.activity.CallActivity
import org.json.JSONException
import org.json.JSONObject

class AnalAction(private val activity: CallActivity) : Action() {

    protected val TAG = "ANAL"

    val analytics = FirebaseAnalytics.getInstance(activity)
    val pixel = AppEventsLogger.newLogger(activity)

    init {
        AppEventsLogger.activateApp(activity.application)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS)
        analytics.setAnalyticsCollectionEnabled(true)
    }

    @JavascriptInterface
    fun view(name: String) {
        // JavascriptInterface methods run off the main thread, so setting the current screen is
        // posted to the UI thread; the name is used as both screen name and class override.
        activity.runOnUiThread {
            analytics.setCurrentScreen(activity, name, name)
        }
    }

    @JavascriptInterface
    fun send(name: String, json: String) {
        val bundle = json2bundle(json)
        analytics.logEvent(name, bundle)
        pixel.logEvent(name, bundle)
    }

    @JavascriptInterface
    fun prop(name: String, value: String) {
        analytics.setUserProperty(name, value)
    }

    @JavascriptInterface
    fun id(value: String) {
        analytics.setUserId(value)
    }

    /**
     * Copies only top-level String, Int and Double values into the Bundle. For
     * {"a":"x","b":3,"c":1.5,"d":true}, a, b and c are copied and d is logged and skipped.
     */
    fun json2bundle(json: String): Bundle {
        // An empty string returns an empty Bundle without attempting to parse.
        if (TextUtils.isEmpty(json)) {
            return Bundle()
        }
        val bundle = Bundle()
        try {
            val obj = JSONObject(json)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val v = obj.get(key)
                if (v is String) {
                    bundle.putString(key, v)
                } else if (v is Int) {
                    bundle.putInt(key, v)
                } else if (v is Double) {
                    bundle.putDouble(key, v)
                } else {
                    // Booleans, JSONObject.NULL, nested objects and arrays all land here, so they
                    // are dropped rather than failing the whole event.
                    Log.w(TAG, "Value for key $key not one of [String, Integer, Double]")
                }
            }
        } catch (x: JSONException) {
            // Any parse error discards keys already copied and returns a fresh empty Bundle, so
            // the event is still logged, just without parameters.
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", x)
            return Bundle()
        }
        return bundle
    }
}
