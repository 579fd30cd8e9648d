package com.taptap.sdk.core

import com.taptap.sdk.initializer.api.model.Language

/** The public names of the SDK's display languages, by the same codes as [Language]. */
enum class TapTapLanguage(val code: Int) {
    AUTO(0), ZH_HANS(1), EN(2), ZH_HANT(3), JA(4), KO(5), TH(6), ID(7), DE(8), ES(9), FR(10), PT(11), RU(12), TR(13), VI(14);

    fun toLanguage(): Language = Language.from(code)

    companion object {
        @JvmStatic
        fun from(code: Int): TapTapLanguage = entries.firstOrNull { it.code == code } ?: AUTO
    }
}
