/*
 * Base activity that holds a list of action objects. Each activity result and each permission
 * result it receives first goes through the platform's own handling. It then goes to every listed
 * action that implements the matching listener interface. Subclasses must supply call.
 */
package com.meltevel.lib.activity

import android.app.Activity
import android.content.Intent
import com.meltevel.lib.action.Action
import com.meltevel.lib.action.IActivityListener
import com.meltevel.lib.action.IPermissionListener

abstract class CallActivity : Activity() {

    val listeners = ArrayList<Action>()

    abstract fun call(func: String)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // There is no filtering by request code, so each listener sees every result and must check
        // the code itself.
        listeners.filterIsInstance<IActivityListener>().forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        listeners.filterIsInstance<IPermissionListener>().forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
