// Stand-in for Google Play services' advertising id client, which no served registry has: one random id for this process, tracking not limited.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

    private val info = Info(UUID.randomUUID().toString(), false)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = info
}
