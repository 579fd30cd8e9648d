package com.taptap.sdk.kit.internal.extensions

import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Flattens a JSON object into strings; nested values keep their JSON text. Malformed text throws JSONException. */
fun String.jsonToStringMap(): Map<String, String>? {
    if (isBlank()) return null
    val obj = JSONObject(this)
    return obj.keys().asSequence().associateWith { obj.opt(it)?.toString().orEmpty() }
}

fun jsonString(map: Map<String, Any?>): String = JSONObject(map).toString()

@JvmName("mapJsonString")
fun Map<String, Any?>.jsonString(): String = jsonString(this)

/** A session id: the day in GMT+8 followed by random characters. */
fun generateSessionId(): String {
    val day = SimpleDateFormat("yyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(Date())
    return day + UUID.randomUUID().toString().replace("-", "").take(16)
}

fun File.toByteArray(): ByteArray = readBytes()
