/*
 * Hook that CallActivity calls with each permission-request result; every implementer must supply
 * a body.
 */
package com.meltevel.lib.action

interface IPermissionListener {
    fun onRequestPermissionsResult(code: Int, permissions: Array<String>, grantResults: IntArray)
}
