/*
 * @Synchronized serialises the writes, lines are dropped until the kit has a context, and any I/O
 * failure is swallowed.
 */
package com.taptap.sdk.kit.internal

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Appends warnings and errors to `<filesDir>/tapsdk/tapsdk.log` once the kit has a context. */
object TapSdkFileLogger {
    private const val MAX_BYTES = 512 * 1024

    @JvmStatic
    @Synchronized
    fun writeLog(level: Int, codeLocation: String, tag: String, message: String) {
        val context = TapTapKit.contextOrNull() ?: return
        runCatching {
            val file = File(context.filesDir, "tapsdk/tapsdk.log")
            file.parentFile?.mkdirs()
            // Above 512 KiB the file is deleted and this line starts a new one, so a 600 KiB log
            // shrinks to a single line.
            if (file.length() > MAX_BYTES) file.delete()
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            file.appendText("$time $level $tag $codeLocation $message\n")
        }
    }
}
