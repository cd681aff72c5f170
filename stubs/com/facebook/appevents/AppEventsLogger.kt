// Stand-in for the Facebook SDK's app events (com.facebook.appevents): logs each event under the tag
// "AppEventsLogger" instead of sending it.
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

class AppEventsLogger private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event: $name ${params?.keySet()?.sorted()?.associateWith { params.get(it) } ?: "{}"}")
    }

    companion object {
        private const val TAG = "AppEventsLogger"

        /**
         * Ignores the context, unlike the real SDK.
         */
        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger()

        @JvmStatic
        fun activateApp(application: Application) {
            Log.i(TAG, "activated ${application.packageName}")
        }
    }
}
