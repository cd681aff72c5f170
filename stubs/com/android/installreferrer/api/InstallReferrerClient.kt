// Stand-in for the Play Install Referrer library (com.android.installreferrer.api): it answers as the
// store does for an install with no campaign, with the package's first install time from PackageManager.
package com.android.installreferrer.api

import android.content.Context
import android.util.Log

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(
    val installReferrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
)

class InstallReferrerClient private constructor(private val context: Context) {

    private var connected = false

    val installReferrer: ReferrerDetails
        get() {
            check(connected) { "not connected" }
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            return ReferrerDetails("utm_source=google-play&utm_medium=organic", 0, installed / 1000)
        }

    /**
     * This reports OK at once on the calling thread, whereas the real client binds to the Play
     * Store service and answers later.
     */
    fun startConnection(listener: InstallReferrerStateListener) {
        connected = true
        Log.i(TAG, "connected")
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
    }

    fun endConnection() {
        connected = false
        Log.i(TAG, "connection ended")
    }

    object InstallReferrerResponse {
        const val OK = 0
    }

    class Builder(private val context: Context) {
        fun build() = InstallReferrerClient(context)
    }

    companion object {
        private const val TAG = "InstallReferrer"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
