/*
 * Mirrors the cloud-save operations for the engine bridge. Metadata arrives as a String instead of
 * ArchiveMetadata, and every result returns through an EngineBridgeCallback.
 */
package com.taptap.sdk.cloudsave.unity

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

/** The cloud-save calls a Unity game makes; results go back through the callback. */
interface BridgeCloudSaveService {
    fun createArchive(archiveMetadata: String, archiveFilePath: String, coverFilePath: String?, callback: EngineBridgeCallback)
    fun updateArchive(archiveUUID: String, archiveMetadata: String, archiveFilePath: String, coverFilePath: String?, callback: EngineBridgeCallback)
    fun deleteArchive(archiveUUID: String, callback: EngineBridgeCallback)
    fun getArchiveList(callback: EngineBridgeCallback)
    fun getArchiveData(archiveUUID: String, archiveFileID: String, callback: EngineBridgeCallback)
    fun getArchiveCover(archiveUUID: String, archiveFileID: String, callback: EngineBridgeCallback)
    /**
     * Takes an EngineBridgeCallback in place of a TapCloudSaveCallback, and this interface has no
     * unregister counterpart.
     */
    fun registerCloudSaveCallback(callback: EngineBridgeCallback)
}
