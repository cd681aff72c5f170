/*
 * Lets page JavaScript open an Apple login page inside the given WebView; logout is a no-op.
 */
package com.meltevel.lib.action

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.meltevel.lib.activity.CallActivity

class AppleAction(private val activity: CallActivity, private val web: WebView) : Action(), IActivityListener {

    @JavascriptInterface
    fun login() {
        // Visibility and loadUrl touch the WebView, so they run on the UI thread rather than the
        // bridge thread.
        activity.runOnUiThread {
            web.visibility = View.VISIBLE
            val url = "https://play.game-host.example/apple/login.html"
            web.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun logout() {
    }

}
