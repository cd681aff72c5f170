// Stand-in for Firebase Analytics (com.google.firebase.analytics): logs what it is given under the
// tag "FirebaseAnalytics" instead of sending it.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        Log.i(TAG, "collection enabled: $enabled")
    }

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        Log.i(TAG, "screen: $screenName ($screenClassOverride)")
    }

    /**
     * Any name is logged here, while Firebase Analytics rejects invalid names, such as reserved
     * prefixes.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event: $name ${params?.keySet()?.sorted()?.associateWith { params.get(it) } ?: "{}"}")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property: $name=$value")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "user id: $id")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
