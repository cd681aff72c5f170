// Stand-in for the Facebook SDK's core (com.facebook): no sign-in service behind it. Signing in makes
// a new random access token for this one account; the Graph API answers for an account with no friends.
// Each step is logged under the tag "Facebook".
package com.facebook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.login.LoginResult
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal const val TAG = "Facebook"

enum class LoggingBehavior { INCLUDE_ACCESS_TOKENS }

object FacebookSdk {
    @JvmStatic
    fun sdkInitialize(context: Context) {
        Log.i(TAG, "initialized for ${context.packageName}")
    }

    @JvmStatic
    fun setIsDebugEnabled(enabled: Boolean) {
        Log.i(TAG, "debug: $enabled")
    }

    @JvmStatic
    fun addLoggingBehavior(behavior: LoggingBehavior) {
        Log.i(TAG, "logging behavior: $behavior")
    }
}

class FacebookException(message: String) : RuntimeException(message)

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}

class AccessToken(val token: String, val userId: String) {
    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            Log.i(TAG, "current access token: ${token?.token}")
            current = token
        }
    }
}

class CallbackManager private constructor() {
    internal val callbacks = HashMap<Int, FacebookCallback<LoginResult>>()

    /** Ends the sign-in screen's request: RESULT_OK signs this account in with a new token. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The outcome depends only on the result code, and data is ignored, whereas the SDK reads
        // the login result from data.
        val callback = callbacks[requestCode] ?: return false
        if (resultCode == Activity.RESULT_OK) {
            val token = AccessToken(UUID.randomUUID().toString(), ACCOUNT_ID)
            AccessToken.setCurrentAccessToken(token)
            callback.onSuccess(LoginResult(token))
        } else {
            Log.i(TAG, "sign-in canceled")
            callback.onCancel()
        }
        return true
    }

    object Factory {
        @JvmStatic
        fun create() = CallbackManager()
    }

    companion object {
        private val ACCOUNT_ID = UUID.randomUUID().toString()
    }
}

class GraphResponse(val jsonObject: JSONObject?)

class GraphRequest private constructor(private val path: String, private val answer: () -> Unit) {
    var parameters = Bundle()

    fun interface GraphJSONArrayCallback {
        fun onCompleted(objects: JSONArray?, response: GraphResponse?)
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    /**
     * This runs the fixed answer at once on the calling thread, whereas the SDK sends the request
     * over the network and calls back later.
     */
    fun executeAsync() {
        Log.i(TAG, "graph request $path ${parameters.getString("fields") ?: ""}")
        answer()
    }

    companion object {
        @JvmStatic
        fun newMyFriendsRequest(token: AccessToken?, callback: GraphJSONArrayCallback) =
            GraphRequest("me/friends") {
                // this account has no friends: an empty list and its count
                val friends = JSONArray()
                val body = JSONObject().put("data", friends)
                    .put("summary", JSONObject().put("total_count", friends.length()))
                callback.onCompleted(friends, GraphResponse(body))
            }

        @JvmStatic
        fun newMeRequest(token: AccessToken?, callback: GraphJSONObjectCallback) =
            GraphRequest("me") {
                val me = JSONObject().put("id", token?.userId)
                callback.onCompleted(me, GraphResponse(me))
            }
    }
}
