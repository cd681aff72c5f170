/*
 * Lets page JavaScript start a CARV OAuth authorization-code login inside the given WebView;
 * logout is a no-op.
 */
package com.meltevel.lib.action

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.meltevel.lib.activity.CallActivity

class CarvAction(private val activity: CallActivity, private val web: WebView) : Action(), IActivityListener {

    @JavascriptInterface
    fun login() {
        // WebView changes must run on the UI thread, not the JavaScript bridge thread.
        activity.runOnUiThread {
            web.visibility = View.VISIBLE
            // The redirect_uri is percent-encoded because it sits inside the query string. The
            // callback page receives the code along with the fixed state value 1014.
            val url = "https://auth.carv.io/auth/authorize?client_id=YOUR_CARV_CLIENT_ID&redirect_uri=https%3A%2F%2Fplay.game-host.example%2Fcarv%2Fcallback.html&response_type=code&scope=carv_id_basic_read%20email_basic_read%20platform_detailed_read%20platform_detailed_write&state=1014"
            web.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun logout() {
    }

}
