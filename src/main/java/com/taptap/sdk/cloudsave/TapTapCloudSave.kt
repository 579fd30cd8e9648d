/*
 * Public cloud-save facade: each function forwards its arguments unchanged to
 * TapCloudSaveInternal, which does the work. Registering and unregistering status callbacks is
 * exposed to Java callers as static methods. The archive operations are internal to the module and
 * answer through a TapCloudSaveRequestCallback.
 */
package com.taptap.sdk.cloudsave

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveInternal
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback

/** Cloud-save entry point; requests run off the main thread and answer on the request callback. */
object TapTapCloudSave {

    @JvmStatic
    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) =
        TapCloudSaveInternal.registerCloudSaveCallback(callback)

    @JvmStatic
    fun unregisterCloudSaveCallback(callback: TapCloudSaveCallback) =
        TapCloudSaveInternal.unregisterCloudSaveCallback(callback)

    /**
     * archiveCoverPath is nullable, so an archive can be created without a cover file.
     */
    internal fun createArchive(
        metadata: ArchiveMetadata, archiveFilePath: String, archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback
    ) {
        TapCloudSaveInternal.createArchive(metadata, archiveFilePath, archiveCoverPath, callback)
    }

    /**
     * Takes the same inputs as createArchive, plus the UUID of the archive to replace.
     */
    internal fun updateArchive(
        archiveUUID: String, metadata: ArchiveMetadata, archiveFilePath: String, archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback
    ) {
        TapCloudSaveInternal.updateArchive(archiveUUID, metadata, archiveFilePath, archiveCoverPath, callback)
    }

    internal fun deleteArchive(archiveUUID: String, callback: TapCloudSaveRequestCallback) {
        TapCloudSaveInternal.deleteArchive(archiveUUID, callback)
    }

    internal fun getArchiveList(callback: TapCloudSaveRequestCallback) {
        TapCloudSaveInternal.getArchiveList(callback)
    }

    /**
     * Data and cover lookups both need the archive's UUID and its file id.
     */
    internal fun getArchiveData(archiveUUID: String, archiveFileID: String, callback: TapCloudSaveRequestCallback) {
        TapCloudSaveInternal.getArchiveData(archiveUUID, archiveFileID, callback)
    }

    internal fun getArchiveCover(archiveUUID: String, archiveFileID: String, callback: TapCloudSaveRequestCallback) {
        TapCloudSaveInternal.getArchiveCover(archiveUUID, archiveFileID, callback)
    }
}
