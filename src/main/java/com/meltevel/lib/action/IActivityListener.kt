/*
 * Hook that CallActivity calls with each activity result; the empty default lets an implementer
 * ignore results.
 */
package com.meltevel.lib.action

import android.content.Intent

interface IActivityListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
