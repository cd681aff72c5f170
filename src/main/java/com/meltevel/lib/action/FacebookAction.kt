/*
 * Connects page JavaScript to Facebook login, the friends count and link sharing. login and
 * friends both go through connect, which stores the requested type before starting the login UI.
 * The login result reaches callbackManager only because onActivityResult forwards it. The
 * registered callback then calls process, which reads the current access token and, depending on
 * type, sends either the token or a friends-count string to activity.call.
 */
package com.meltevel.lib.action

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.meltevel.lib.activity.CallActivity

class FacebookAction(private val activity: CallActivity) : Action(), IActivityListener {

    private val callbackManager: CallbackManager
    /**
     * Read by process after the login callback, so it decides what an in-flight login reports; a
     * later connect overwrites it.
     */
    var type = LOGIN

    init {
        FacebookSdk.sdkInitialize(activity.applicationContext)
        FacebookSdk.setIsDebugEnabled(true)
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {
                process()
            }

            // Cancelling still calls process, so an existing current token is reported even when
            // the user backs out.
            override fun onCancel() {
                process()
            }

            override fun onError(exception: FacebookException) {
                // An error restarts login asking only for public_profile, and the type is left
                // unchanged.
                LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile"))
            }
        })
    }

    fun process() {
        // With no current token, nothing is reported for either type.
        val token = AccessToken.getCurrentAccessToken() ?: return
        if (type == LOGIN) {
            val id = token.token
            activity.call(id)
        } else if (type == FRIENDS) {
            GraphRequest.newMyFriendsRequest(token) { array, response ->
                val total = try {
                    // Any missing response, object or field lands in the catch and yields 0, so a
                    // total of 5 is sent as "onFacebookFriends(5)" and a failure as
                    // "onFacebookFriends(0)".
                    response?.jsonObject?.getJSONObject("summary")?.getInt("total_count")!!
                } catch (x: Exception) {
                    0
                }
                activity.call("onFacebookFriends($total)")
            }.executeAsync()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    fun onToken(token: AccessToken?) {
        if (token != null) {
            val id = token.token
        }
        val request = GraphRequest.newMeRequest(token) { obj, response ->
        }
        val parameters = Bundle()
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        request.executeAsync()
    }

    @JavascriptInterface
    fun login() {
        connect(LOGIN)
    }

    @JavascriptInterface
    fun logout() {
        LoginManager.getInstance().logOut()
        AccessToken.setCurrentAccessToken(null);
    }

    @JavascriptInterface
    fun friends() {
        connect(FRIENDS)
    }

    @JavascriptInterface
    fun connect(type: Int) {
        this.type = type
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile,email"))
    }

    @JavascriptInterface
    fun share(s: String) {
        // Expects "url^quote^hashtag"; fewer than three fields makes the index lookups throw.
        val arr = s.split("^")
        val url = arr[0]
        val quote = arr[1]
        val hashtag = arr[2]
        val data = ShareHashtag.Builder().setHashtag(hashtag).build()
        val params = ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).setQuote(quote).setShareHashtag(data).build()
        ShareDialog.show(activity, params)
    }

    companion object {
        const val LOGIN = 1
        const val FRIENDS = 2
    }
}
