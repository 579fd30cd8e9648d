package com.taptap.sdk.profile.internal.extension

import com.taptap.sdk.kit.internal.extensions.isLandscape

/** The UI style tag the tracking events carry: the card's current orientation. */
fun getUiStyle(): String = if (isLandscape()) "landscape" else "portrait"
