package com.norlario.lokar

import android.os.Bundle
import android.view.KeyEvent
import com.meltevel.lib.action.SystemAction
import com.meltevel.lib.action.TrackerAction
import com.meltevel.lib.activity.CallActivity
import com.meltevel.lib.activity.WebActivity

class CallWebActivity : WebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(web)
        val base = "http://192.168.0.14:8000/dapp"
        web.loadUrl("$base/index.html")
        web.addJavascriptInterface(SystemAction(this as CallActivity, web), "system")
        web.addJavascriptInterface(TrackerAction(this as CallActivity), "tracker")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> super.onKeyUp(keyCode, event)
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                web.reload()
                true
            }
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }

}
