/*
 * Builds an 18-character session id from today's GMT+8 date as yyMMdd followed by 12 random
 * characters.
 */
package com.taptap.sdk.leaderboard.utils

import java.util.Date
import java.util.TimeZone

object SessionUtils {

  fun generateSessionId(): String {
    val date =
      DateFormatUtils.format(Date(), "yyMMdd", timeZone = TimeZone.getTimeZone("GMT+8"))
    return "$date${RandomUtils.generateRandomStr()}"
  }
}
