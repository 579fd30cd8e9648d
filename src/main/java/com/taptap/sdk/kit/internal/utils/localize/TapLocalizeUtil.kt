package com.taptap.sdk.kit.internal.utils.localize

import com.taptap.sdk.kit.internal.utils.CommonUtils
import java.util.Locale

/** The language the SDK shows and reports: the one the game chose, else the device's. */
object TapLocalizeUtil {
    @Volatile
    private var preferred: Locale? = null

    @JvmStatic
    fun setPreferredLanguage(language: String) {
        preferred = if (language.isBlank()) null else Locale.forLanguageTag(language)
    }

    @JvmStatic
    fun getPreferredLanguage(): Locale = preferred ?: CommonUtils.getCurrentLocale()
}
