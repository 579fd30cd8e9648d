/*
 * Hands out a module's open-log reporter for a project and version; may return null.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

interface OpenLogService {
    fun obtainOpenlog(project: String, version: String): ITapOpenlog?
}
