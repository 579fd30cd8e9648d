package com.taptap.sdk.kit.internal.openlog

/** A business-log channel of one project and version. */
interface ITapOpenlog {
    fun reportBusinessLog(project: String? = null, action: String, params: Map<String, String>)

    fun reportBusinessLog(action: String, properties: Map<String, String>) =
        reportBusinessLog(null, action, properties)
}
