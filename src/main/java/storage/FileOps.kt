package storage

import android.content.Context
import android.util.Log
import storage.NetworkUtils.flag
import storage.NetworkUtils.request
import java.io.File
import java.io.IOException
import java.io.InputStream

/** The storage server's operations; each takes the session, whose id goes with every request. */
object FileOps {
    /** Answers the new folder's hash. */
    suspend fun createFolder(session: StorageRoot, parentId: String, name: String): String =
        request(session, "mkdir.php", "i" to parentId, "name" to name).decodeToString()

    /**
     * Uploads the whole stream as the file of that name in the parent, replacing one of the same
     * name, and answers its hash. The stream is read whole, so totalSize is not needed; onProgress
     * gets the bytes sent once they are.
     */
    suspend fun uploadFile(session: StorageRoot, parentId: String?, displayName: String?, mimeType: String?,
                           totalSize: Long, sourceInputStream: InputStream, onProgress: (Long) -> Unit): String? {
        val content = sourceInputStream.readBytes()
        val hash = request(session, "up.php", "i" to parentId, "name" to displayName, "type" to mimeType, body = content)
        onProgress(content.size.toLong())
        return hash.decodeToString()
    }

    suspend fun createFile(session: StorageRoot, parentId: String?, mimeType: String?, displayName: String?, bytes: ByteArray) =
        uploadFile(session, parentId, displayName, mimeType, bytes.size.toLong(), bytes.inputStream()) {}

    suspend fun createFileFromStream(session: StorageRoot, parentId: String?, mimeType: String?, displayName: String?, stream: InputStream) =
        uploadFile(session, parentId, displayName, mimeType, 0, stream) {}

    suspend fun deleteFolder(session: StorageRoot, ids: List<String>) = delete(session, ids, false)

    suspend fun deleteFiles(session: StorageRoot, ids: List<String>) = delete(session, ids, true)

    suspend fun deleteItems(session: StorageRoot, folderIds: List<String>, fileIds: List<String>) {
        deleteFolder(session, folderIds)
        deleteFiles(session, fileIds)
    }

    private suspend fun delete(session: StorageRoot, ids: List<String>, isFile: Boolean) {
        if (ids.isNotEmpty()) request(session, "del.php", "file" to flag(isFile), "i" to ids.joinToString(","))
    }

    /** Writes the item's thumbnail into file; where the server has none, no file is written. */
    suspend fun downloadToFile(session: StorageRoot, file: File, hash: String, isVideo: Boolean) {
        try {
            file.writeBytes(request(session, "thumb.php", "i" to hash, "video" to flag(isVideo)))
        } catch (e: IOException) {
            Log.e("FileOps", "No thumbnail for $hash: $e")
        }
    }

    suspend fun renameRemote(session: StorageRoot, id: String, displayName: String, parentId: String?, isFile: Boolean) {
        request(session, "rename.php", "i" to id, "name" to displayName, "parent" to parentId, "file" to flag(isFile))
    }

    /** Renames, trying again after an IOException until the attempts are used up. */
    suspend fun rename(session: StorageRoot, id: String, displayName: String, parentId: String, isFile: Boolean, attempt: Int, attempts: Int) {
        try {
            renameRemote(session, id, displayName, parentId, isFile)
        } catch (e: IOException) {
            if (attempt + 1 >= attempts) throw e
            rename(session, id, displayName, parentId, isFile, attempt + 1, attempts)
        }
    }

    suspend fun queryChildren(session: StorageRoot, parentId: String) = NetworkUtils.listRemoteFiles(session, parentId)

    /** A document id ("f/<hash>" or a folder's bare hash) asked of the server. */
    suspend fun queryDocument(context: Context, session: StorageRoot, documentId: String, isFile: Boolean) =
        NetworkUtils.fetchFileInfo(session, documentId.substringAfter('/'), isFile)

    /** The item, asked again after a failure until the attempts are used up. */
    suspend fun getItem(context: Context, session: StorageRoot, hash: String, isFile: Boolean, attempt: Int, attempts: Int): FileItem? =
        NetworkUtils.fetchFileInfo(session, hash, isFile)
            ?: if (attempt + 1 < attempts) getItem(context, session, hash, isFile, attempt + 1, attempts) else null

    /** The items below the folder (all of the account without one) whose name matches; % stands for any run. */
    suspend fun search(session: StorageRoot, parentId: String?, pattern: String): List<FileItem> =
        NetworkUtils.parseItems(request(session, "search.php", "i" to parentId, "q" to pattern).decodeToString())
}
