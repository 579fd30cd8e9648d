package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import java.util.UUID

/** A device id made once per installation and kept in the SDK's preferences. */
object TapIdentifierUtil {
    private const val PREFS = "tapsdk_identifier"
    private const val KEY = "device_id"

    @JvmStatic
    @Synchronized
    fun getDeviceId(context: Context?): String? {
        val prefs = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return null
        prefs.getString(KEY, null)?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY, id).apply()
        return id
    }
}
