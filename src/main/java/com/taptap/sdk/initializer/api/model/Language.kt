package com.taptap.sdk.initializer.api.model

/** The SDK's display languages by the codes games pass; [language] is a BCP 47 tag, empty for the device's. */
enum class Language(val code: Int, val language: String) {
    AUTO(0, ""),
    ZH_HANS(1, "zh-Hans"),
    EN(2, "en"),
    ZH_HANT(3, "zh-Hant"),
    JA(4, "ja"),
    KO(5, "ko"),
    TH(6, "th"),
    ID(7, "id"),
    DE(8, "de"),
    ES(9, "es"),
    FR(10, "fr"),
    PT(11, "pt"),
    RU(12, "ru"),
    TR(13, "tr"),
    VI(14, "vi");

    companion object {
        @JvmStatic
        fun from(code: Int): Language = entries.firstOrNull { it.code == code } ?: AUTO
    }
}
