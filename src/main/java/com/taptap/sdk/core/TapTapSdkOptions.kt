package com.taptap.sdk.core

/** The game's SDK settings. [region] 0 is China, 1 overseas. */
data class TapTapSdkOptions @JvmOverloads constructor(
    val clientId: String,
    val clientToken: String,
    val region: Int = 0,
    val gameVersion: String = "",
    val enableLog: Boolean = false,
    val preferredLanguage: TapTapLanguage = TapTapLanguage.AUTO,
    val preferredScreenOrientation: Int = 1,
)
