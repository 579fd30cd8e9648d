/*
 * Callback for cloud save requests. Every method has an empty default body, so an implementer
 * overrides only the results it handles, and failures arrive through onRequestError.
 */
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData

internal interface TapCloudSaveRequestCallback {

    fun onArchiveCreated(archive: ArchiveData) {

    }

    fun onArchiveUpdated(archive: ArchiveData) {

    }

    fun onArchiveDeleted(archive: ArchiveData) {

    }

    fun onArchiveListResult(archiveList: List<ArchiveData>) {

    }

    fun onArchiveDataResult(archiveData: ByteArray) {

    }

    fun onArchiveCoverResult(coverData: ByteArray) {

    }

    fun onRequestError(code: Int, errorMessage: String) {

    }
}
