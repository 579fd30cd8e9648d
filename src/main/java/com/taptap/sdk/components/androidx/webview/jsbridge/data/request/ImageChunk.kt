package com.taptap.sdk.components.androidx.webview.jsbridge.data.request

import android.util.Base64
import java.io.File

/** The chunks of one image received so far; complete once every index below [totalChunks] is in. */
data class ImageChunk(
    val totalChunks: Int,
    val receivedChunks: Map<Int, String> = emptyMap(),
    val mimeType: String?,
    val saveAlbum: Boolean,
) {
    val receivedCount: Int get() = receivedChunks.size

    val missingChunkIndices: List<Int> get() = (0 until totalChunks).filterNot { it in receivedChunks }

    /** An image announced with no chunks never completes; its chunks are dropped at the timeout. */
    val isComplete: Boolean get() = totalChunks > 0 && missingChunkIndices.isEmpty()

    fun reduce(transform: (ImageChunk) -> ImageChunk): ImageChunk = transform(this)

    /** Joins the chunks in index order, drops a data-URL header and writes the decoded bytes. */
    fun decodeToFile(file: File) {
        val base64 = (0 until totalChunks).joinToString("") { receivedChunks.getValue(it) }
            .replace("data:image/\\w+;base64,".toRegex(), "")
        file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
    }
}
