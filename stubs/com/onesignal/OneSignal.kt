// Stand-in for the OneSignal push service (com.onesignal): the device state holds a push user id,
// made once (a random UUID) and kept while the process lives.
package com.onesignal

import android.util.Log
import java.util.UUID

class OSDeviceState(val userId: String?)

object OneSignal {
    private val state by lazy { OSDeviceState(UUID.randomUUID().toString()) }

    @JvmStatic
    fun getDeviceState(): OSDeviceState? {
        Log.i("OneSignal", "device state, user id ${state.userId}")
        return state
    }
}
