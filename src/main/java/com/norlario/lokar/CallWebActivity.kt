/*
 * Hosts the game page in the WebView from WebActivity and exposes seven bridge objects to its
 * JavaScript under fixed names. The page is loaded from the base_url string resource. The system,
 * facebook, apple and carv bridges are also added to listeners, while tracker, anal and billing
 * are not. onKeyUp repurposes some keys.
 */
package com.norlario.lokar

import android.os.Bundle
import android.view.KeyEvent
import com.meltevel.lib.action.AnalAction
import com.meltevel.lib.action.AppleAction
import com.meltevel.lib.action.BillingAction
import com.meltevel.lib.action.CarvAction
import com.meltevel.lib.action.FacebookAction
import com.meltevel.lib.action.SystemAction
import com.meltevel.lib.action.TrackerAction
import com.meltevel.lib.activity.WebActivity

class CallWebActivity : WebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(web)
        val base = getString(R.string.base_url)
        web.loadUrl("$base/index.html")
        // The second argument is the global name page scripts use, such as window.billing.
        web.addJavascriptInterface(SystemAction(this, web).also { listeners.add(it) }, "system")
        web.addJavascriptInterface(TrackerAction(this), "tracker")
        web.addJavascriptInterface(AnalAction(this), "anal")
        web.addJavascriptInterface(BillingAction(this), "billing")
        web.addJavascriptInterface(FacebookAction(this).also { listeners.add(it) }, "facebook")
        web.addJavascriptInterface(AppleAction(this, web).also { listeners.add(it) }, "apple")
        web.addJavascriptInterface(CarvAction(this, web).also { listeners.add(it) }, "carv")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> super.onKeyUp(keyCode, event)
            // Volume-down reloads the page and consumes the key, so it never reaches the default
            // volume handling.
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                web.reload()
                true
            }
            // D, F and J are consumed, so they are not passed to the superclass handler.
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
