/*
 * Builds a 12-character string by drawing each character at random, with Math.random, from the 62
 * ASCII letters and digits in dict.
 */
package com.taptap.sdk.leaderboard.utils

import kotlin.math.floor

object RandomUtils {

  fun generateRandomStr(): String {
    val dict = charArrayOf(
      'a',
      'b',
      'c',
      'd',
      'e',
      'f',
      'g',
      'h',
      'i',
      'j',
      'k',
      'l',
      'm',
      'n',
      'o',
      'p',
      'q',
      'r',
      's',
      't',
      'u',
      'v',
      'w',
      'x',
      'y',
      'z',
      'A',
      'B',
      'C',
      'D',
      'E',
      'F',
      'G',
      'H',
      'I',
      'J',
      'K',
      'L',
      'M',
      'N',
      'O',
      'P',
      'Q',
      'R',
      'S',
      'T',
      'U',
      'V',
      'W',
      'X',
      'Y',
      'Z',
      '0',
      '1',
      '2',
      '3',
      '4',
      '5',
      '6',
      '7',
      '8',
      '9'
    )
    val length = 12
    val sb = StringBuilder()
    for (i in 0 until length) {
      // Math.random() is in [0, 1), so the product stays below 62 and floor gives an index from 0
      // to 61; for example, 0.999 * 62 = 61.94 floors to 61, which is '9'.
      val index = floor(Math.random() * dict.size).toInt()
      sb.append(dict[index])
    }
    return sb.toString()
  }
}
