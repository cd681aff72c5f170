// Stand-in for Google Play services' advertising id (com.google.android.gms.ads.identifier): the id
// is a random UUID, made once and kept while the process lives.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.util.Log
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String)

    private val info by lazy { Info(UUID.randomUUID().toString()) }

    /**
     * Main thread allowed here; Play services throws.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info? {
        Log.i("AdvertisingIdClient", "advertising id ${info.id}")
        return info
    }
}
