// Stand-in for the Unity game engine (com.unity3d.player): not the engine, only the message call
// that the bridges make; it logs each message under the tag "UnityPlayer".
package com.unity3d.player

import android.util.Log

object UnityPlayer {
    @JvmStatic
    fun UnitySendMessage(obj: String, method: String, message: String) {
        Log.i("UnityPlayer", "$obj.$method($message)")
    }
}
