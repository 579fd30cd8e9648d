/*
 * Formats a Date with a new SimpleDateFormat on each call, by default as yyMMdd in the default
 * locale and the GMT+8 time zone.
 */
package com.taptap.sdk.leaderboard.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatUtils {

  fun format(
    date: Date,
    pattern: String = "yyMMdd",
    locale: Locale = Locale.getDefault(),
    timeZone: TimeZone = TimeZone.getTimeZone("GMT+8"),
  ): String {
    val sdf = SimpleDateFormat(pattern, locale).apply {
      this.timeZone = timeZone
    }
    return sdf.format(date)
  }
}
