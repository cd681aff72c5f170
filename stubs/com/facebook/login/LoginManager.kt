// Stand-in for the Facebook SDK's sign-in (com.facebook.login): signing in starts the sign-in screen
// for a result, as the real one does; CallbackManager ends it. Logged under the tag "Facebook".
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.callbacks[LOGIN_REQUEST] = callback
    }

    /**
     * Throws ActivityNotFoundException when nothing handles LOGIN_ACTION; the SDK opens its own
     * screen.
     */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        Log.i("Facebook", "sign in asking $permissions")
        val intent = Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, LOGIN_REQUEST)
    }

    fun logOut() {
        Log.i("Facebook", "signed out")
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        const val LOGIN_ACTION = "com.facebook.LOGIN"
        const val LOGIN_REQUEST = 0xface
        private val manager by lazy { LoginManager() }

        @JvmStatic
        fun getInstance() = manager
    }
}
