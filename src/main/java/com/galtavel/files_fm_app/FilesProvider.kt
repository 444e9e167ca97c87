/*
 * Exposes a remote file store to the Android document picker as a DocumentsProvider: listings,
 * single-document queries, opening, creating, renaming, deleting, searching and thumbnails go
 * through NetworkUtils and FileOps, many of them blocking the calling thread with runBlocking.
 * Document ids encode the kind of item: a bare hash is a folder, "f/<hash>" a file, and "d/<hash>"
 * a file created empty by createDocument, and the part after "/" is what the server receives. Rows
 * are built by addRow, which can also fill cachedFiles so that queryDocument calls right after a
 * listing are answered without a fetch. The session is rebuilt from encrypted preferences by
 * loadSession, and changes are announced through content-resolver notifications on the last listed
 * folder's URI or on the roots URI.
 */
package com.galtavel.files_fm_app

import android.content.IntentFilter
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.galtavel.fm.R

import compat.ReceiverCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.Request

import storage.FileCloseListener
import storage.FileItem
import storage.FileOps
import storage.NetworkUtils
import storage.StorageRoot
import storage.UserChangeReceiver

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLConnection

/**
 * State lives in plain fields shared across calls: parentDocumentId tracks the last listed folder
 * and is reused by search and change notifications, and several sets carry per-document marks from
 * one call to the next.
 */
class FilesProvider : DocumentsProvider() {

    /**
     * Columns reported for the single root when the caller passes no projection.
     */
    private val rootProjection = arrayOf(
        DocumentsContract.Root.COLUMN_ROOT_ID,
        DocumentsContract.Root.COLUMN_ICON,
        DocumentsContract.Root.COLUMN_TITLE,
        DocumentsContract.Root.COLUMN_SUMMARY,
        DocumentsContract.Root.COLUMN_DOCUMENT_ID,
        DocumentsContract.Root.COLUMN_FLAGS
    )

    /**
     * Default document columns; addRow fills each of these for every row it adds.
     */
    private val documentProjection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_SIZE,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_FLAGS,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED
    )

    /**
     * Upload target saved by the last uploadDocument call that got all three values; used as the
     * fallback when a later call lacks any of them.
     */
    private var cachedParentId: String? = null
    private var cachedDisplayName: String? = null
    private var cachedMimeType: String? = null

    /**
     * Credentials and root hash; starts empty and is replaced as a whole by loadSession. A
     * sessionId of null or the text "null" is treated as logged out.
     */
    internal var session: StorageRoot = StorageRoot(null, null, null, null, null)
    /**
     * Id of the last folder passed to queryChildDocuments; used for change notifications and as
     * the folder searched.
     */
    internal var parentDocumentId: String? = null

    /**
     * Document ids whose thumbnail download is running; another request for one of them gets
     * FileNotFoundException instead of a second download.
     */
    private val pendingThumbnails = mutableSetOf<String>()
    /**
     * File ids that addRow saw with a video MIME type; openDocumentThumbnail consumes an entry to
     * ask for a video thumbnail.
     */
    private val videoDocumentIds = mutableSetOf<String>()

    /**
     * Pairs of "Uploading-<name>" and hash, added by queryDocument for "d/" ids; uploadDocument
     * removes them by name and deleteDocument by hash.
     */
    internal val uploadingPlaceholders = mutableSetOf<Pair<String, String?>>()

    // in provider ephemerally hold files and their data, this way less server calls
    private val cachedFiles = mutableListOf<FileItem>()

    /**
     * Created on the first loadSession call and then kept.
     */
    private var userChangeReceiver: UserChangeReceiver? = null

    /**
     * Server ids waiting for the batched delete in deleteDocument; folders and files go out in
     * separate calls.
     */
    internal val pendingFolderDeletes = mutableListOf<String>()
    internal val pendingFileDeletes   = mutableListOf<String>()
    /**
     * syncJob is the delayed batch; syncing is true while its server calls run, so a new deletion
     * does not cancel it midway.
     */
    private var syncJob: Job? = null
    private var syncing = false

    /**
     * No setup here; the session stays empty until loadSession runs.
     */
    override fun onCreate(): Boolean = true

    /**
     * Rereads the session on every call, so a login or logout shows on the next roots query. A
     * valid session gives one root whose root id and document id are both the root hash; otherwise
     * the cursor is empty and no root is shown.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor {
        loadSession(null)
        val cursor = MatrixCursor(projection ?: rootProjection)

        if (session.sessionId != null && session.sessionId != "null") {
            // Search is only advertised from Android Q, where the Bundle-based
            // querySearchDocuments below is called.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DocumentsContract.Root.FLAG_SUPPORTS_SEARCH
            } else {
                NO_FLAGS
            }

            cursor.newRow().apply {
                add(DocumentsContract.Root.COLUMN_ROOT_ID, session.rootHash)
                add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher)
                add(DocumentsContract.Root.COLUMN_TITLE, context?.getString(R.string.app_name))
                add(DocumentsContract.Root.COLUMN_SUMMARY, session.username)
                add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, session.rootHash)
                add(DocumentsContract.Root.COLUMN_MIME_TYPES, null)
                // Creating documents in the root is allowed on all versions; search is added
                // through the flag chosen above.
                add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_CREATE or flags)
            }
        }

        return cursor
    }

    /**
     * Lists one folder from the server. The cache is cleared first, so cachedFiles only holds rows
     * of the latest listing for the queryDocument calls that follow.
     */
    override fun queryChildDocuments(
        parentDocumentId: String?,
        projection: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val cursor = MatrixCursor(projection ?: documentProjection)
        cachedFiles.clear()
        // Ids with "/" are files and cannot be listed. An invalid session triggers a reload so a
        // later query may succeed, but this one returns an empty cursor.
        if (session.sessionId == null || session.sessionId == "null" || parentDocumentId == "null" || parentDocumentId == null || parentDocumentId.contains("/")) {
            Log.e("Documents Provider", "Error: Session or documentId is invalid")
            loadSession(null)
            return cursor
        }

        // Kept so later change notifications and searches target this folder.
        this.parentDocumentId = parentDocumentId
        // The picker watches this URI; notifyDocumentChanged fires on the same URI to refresh the
        // listing.
        cursor.setNotificationUri(
            context?.contentResolver,
            DocumentsContract.buildDocumentUri("com.galtavel.fm.provider", this.parentDocumentId)
        )

        // Blocks until the listing arrives; a null result yields an empty cursor.
        val data = runBlocking {
            NetworkUtils.listRemoteFiles(
                session = this@FilesProvider.session,
                parentId = parentDocumentId
            )
        } ?: return cursor

        try {
            for (item in data) {
                try {
                    // Server times are scaled by 1000 into milliseconds, e.g. 1700000000 becomes
                    // 1700000000000, and the final true also puts each item into cachedFiles. If
                    // one row throws, the rows added before it are still returned.
                    addRow(cursor, item.hash, item.name, item.size, item.type ?: "unknown", item.modified * 1000, item.allowDelete, item.allowRename, item.allowMove, item.allowCopy, true)
                }catch (e: Exception) {
                    Log.e("DocumentsProvider", "Failed to query child documents: $e")
                    return cursor
                }
            }
        } catch (e: Exception) {
            Log.e("DocumentsProvider", "Failed to query child documents: $e")
            return cursor
        }

        return cursor
    }

    /**
     * Describes one document, from cachedFiles when the last listing had it, otherwise from the
     * server.
     */
    override fun queryDocument(documentId: String?, projection: Array<out String>?): Cursor {
        var hash = documentId
        val cursor = MatrixCursor(projection ?: documentProjection)

        // Without a session or root hash, the else branch reloads the session and refreshes the
        // roots, and an empty cursor is returned.
        if (documentId != null && session.sessionId != null && session.sessionId != "null"
            && session.rootHash != null && session.rootHash != "null") {

            // A query for the root rereads the session; if the root hash changed, for example
            // after a user switch, roots are refreshed and nothing is returned for the old root.
            if (documentId == session.rootHash && session.rootHash != null) {
                val tempOld = session.rootHash
                loadSession(null)
                if (tempOld != session.rootHash) {
                    notifyRootsChanged(false)
                    return cursor
                }
            }

            var isFile = false
            // For "f/abc" hash becomes "abc" and isFile is true; for "d/abc" isUploading is true
            // as well.
            val isUploading = if (documentId.contains("/")) {
                val split = documentId.split("/")

                if (split.isEmpty()) return cursor
                isFile = true
                hash = split[1]

                split[0] == "d"
            } else {
                if (documentId == "null") return cursor

                false
            }

            // first look if already in cache
            cachedFiles.find { it.hash == documentId }?.let {
                // The cache holds full ids such as "f/abc", so it is matched on documentId, not
                // the stripped hash. The entry is removed on use, so a second query for the same
                // id goes to the server, and its time was already scaled by addRow, so it is not
                // multiplied again.
                addRowWithProvider(this, cursor, hash, it.name, it.size, if (isFile) "file" else "folder", it.modified, it.allowDelete, it.allowRename, it.allowMove, it.allowCopy)
                cachedFiles.remove(it)
                return cursor
            }

            // if not in cache, do a server fetch
            val data = runBlocking {
                NetworkUtils.fetchFileInfo(
                    session = this@FilesProvider.session,
                    hash = hash,
                    isFile = isFile
                )
            }

            if (data != null) {
                try {
                    // Passing "file" or "folder" lets addRow rebuild the id: a file hash gets the
                    // "f/" prefix, so the row for a "d/" query carries "f/<hash>".
                    addRowWithProvider(this, cursor, hash, data.name, data.size, if (isFile) "file" else "folder", data.modified * 1000, data.allowDelete, data.allowRename, data.allowMove, data.allowCopy)
                    // A "d/" id marks a document created empty for a later write; the placeholder
                    // is keyed by the server name so uploadDocument can drop it by name.
                    if (isUploading) uploadingPlaceholders.add(Pair("Uploading-${data.name}", hash))

                    // A session string returned with the info is stored and the session rebuilt
                    // from it.
                    data.session?.let {
                        loadSession(it)
                    }
                } catch (e: Exception) {
                    Log.e("Documents Provider", "Failed to find file: $e")
                }
            }
        } else {
            notifyRootsChanged(true)
        }

        return cursor
    }

    /**
     * Read modes download the whole file into the cache and return a descriptor for it; write
     * modes return one end of a pipe that a background upload drains.
     */
    override fun openDocument(
        documentId: String?,
        mode: String?,
        signal: CancellationSignal?
    ): ParcelFileDescriptor? {
        if (documentId == null) {
            Log.e("Documents Provider", "Failed to fetch file, hash is missing")
            return null
        }

        // For "f/abc" the id is "abc"; a bare id is used as it stands.
        val id = if (documentId.contains("/")) {
            val split = documentId.split("/")
            if (split.size > 1) split[1] else null
        } else {
            documentId
        }

        // One temp file per document, <cache>/provider/<id>-tmp, overwritten by each read.
        val file = File(context?.cacheDir.toString() + "/provider", id + "-tmp")
        file.parentFile?.mkdirs()

        return when (mode) {
            "r", "rt" -> {
                try {
                    // Runs on the calling thread; the result is the filled file, or null when the
                    // session or id is missing or the caller cancelled.
                    val fetchedFile = runBlocking<File?> {
                        val sessionId = session.sessionId
                        if (!sessionId.isNullOrEmpty() && !id.isNullOrEmpty()) {
                            val url = "${NetworkUtils.baseUrl}/down.php?i=$id&PHPSESSID=$sessionId"
                            val request = Request.Builder().url(url).build()
                            NetworkUtils.client.newCall(request).execute().use { response ->
                                if (!response.isSuccessful) {
                                    // A failed response throws, which the catch below turns into a
                                    // null return.
                                    throw IOException("Failed to download file: ${response.message}")
                                }
                                response.body?.byteStream()?.use { input ->
                                    FileOutputStream(file).use { output ->
                                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                        // Copies in DEFAULT_BUFFER_SIZE chunks and checks
                                        // cancellation after each read, so a cancelled open stops
                                        // between chunks and returns null.
                                        while (true) {
                                            val read = input.read(buffer)
                                            if (read == -1) break
                                            // stop the download once the caller cancelled
                                            if (signal?.isCanceled == true) return@runBlocking null
                                            output.write(buffer, 0, read)
                                        }
                                    }
                                }
                            }
                            file
                        } else {
                            Log.e("NetworkUtils", "Session or hash is invalid")
                            null
                        }
                    }
                    if (fetchedFile != null) {
                        // The close listener is called on the main looper once the caller closes
                        // this descriptor, with the temp file as its argument.
                        return ParcelFileDescriptor.open(fetchedFile, ParcelFileDescriptor.MODE_READ_ONLY, Handler(Looper.getMainLooper()), FileCloseListener(fetchedFile))
                    }
                    Log.e("Documents Provider", "Fetched file is null")
                } catch (e: Exception) {
                    Log.e("Documents Provider", "Error opening file: ${e.message}", e)
                }
                null
            }
            "w", "wt" -> {
                // readSide goes to the upload coroutine, which reads until the caller closes
                // writeSide.
                val (readSide, writeSide) = ParcelFileDescriptor.createPipe()

                // The upload goes to the opened document's folder, name and type as the server
                // gives them. Only when they can't be had are the values cached by the last
                // complete uploadDocument call used.
                CoroutineScope(Dispatchers.IO).launch {
                    // The scope is made per call and not stored; signal is only consulted to
                    // choose the log message when the upload fails.
                    try {
                        val item = NetworkUtils.fetchFileInfo(session, id, true)
                        uploadDocument(item?.parentId, item?.name, item?.type, ParcelFileDescriptor.AutoCloseInputStream(readSide))
                    } catch (e: IOException) {
                        if (signal?.isCanceled == true) {
                            Log.i("DocumentsProvider", "Upload cancelled")
                        } else {
                            Log.e("DocumentsProvider", "Error opening file: ${e.message}", e)
                        }
                    }
                }

                // Caller (Android) will write into this pipe and close it when done.
                return writeSide
            }
            else -> null
        }
    }

    /**
     * Uploads a stream, or an empty file when inputStream is null, into the parent folder and
     * returns the new id: "d/<hash>" for the empty case used by createDocument, "f/<hash>" for
     * uploaded content, or null when no hash came back or no target is known.
     */
    fun uploadDocument(parentDocumentId: String?, displayName: String?, mimeType: String?, inputStream: ParcelFileDescriptor.AutoCloseInputStream?): String? {

        // Without a complete set of arguments the values of the last call are used.
        val parent: String
        val name: String
        val mime: String
        if (parentDocumentId != null && displayName != null && mimeType != null) {
            this.cachedParentId = parentDocumentId
            this.cachedDisplayName = displayName
            this.cachedMimeType = mimeType

            parent = parentDocumentId
            name = displayName
            mime = mimeType
        } else {
            // With no cached parent, the stream is still closed before null is returned.
            parent = cachedParentId ?: return inputStream?.use { null }
            name = cachedDisplayName ?: return null
            mime = cachedMimeType ?: return null
        }

        var newDocId: String? = null

        // The empty upload gives the document a server hash before any content is written.
        if (inputStream == null) {
            val stream = java.io.ByteArrayInputStream("".toByteArray())

            runBlocking {
                newDocId = FileOps.uploadFile(
                    session = this@FilesProvider.session,
                    parentId = parent, // The parent folder's ID
                    displayName = name,
                    mimeType = mime,
                    totalSize = 0,
                    sourceInputStream = stream,
                    onProgress = { p -> }
                )
            }
            if (newDocId == null) return null
            // The "d/" prefix marks a document created without content; queryDocument treats such
            // ids as uploads in progress.
            newDocId = "d/${newDocId}"
        } else {

            try {
                inputStream.use {
                    runBlocking {
                        newDocId = FileOps.uploadFile(
                            session = this@FilesProvider.session,
                            parentId = parent, // The parent folder's ID
                            displayName = name,
                            mimeType = mime,
                            totalSize = 0,
                            sourceInputStream = inputStream,
                            onProgress = { p -> }
                        )
                    }
                    // Returning here skips the placeholder cleanup and the change notification
                    // below.
                    if (newDocId == null) return null
                    newDocId = "f/${newDocId}"
                }
            } catch (e: IOException) {
                // An IOException is logged rather than thrown, and the method goes on to the
                // placeholder cleanup.
                Log.e("DocumentsProvider", "Error during upload", e)
            } finally {
                inputStream.close()
            }

            // runBlocking waits for the launched removal, so placeholders for this name are gone
            // before listeners are notified.
            runBlocking {
                launch {
                    uploadingPlaceholders.removeAll { it.first == "Uploading-$name" }
                }
            }
        }

        // Refreshes the last listed folder so the new document shows up.
        notifyDocumentChanged()
        return newDocId
    }

    /**
     * Renames on the server and returns null, which tells the framework the document id is
     * unchanged.
     */
    override fun renameDocument(documentId: String?, displayName: String?): String? {
        if (documentId == null || displayName == null) {
            Log.e("DocumentsProvider", "Failed to delete item: hash is null")
            return null
        }

        // For "f/abc" the id is "abc" and isFile is true; a bare id is a folder.
        val (id, isFile) = if (documentId.contains("/")) {
            val split = documentId.split("/")

            if (split.isEmpty()) Log.e("DocumentsProvider", "Failed to delete item: documentsId is incorrect")
            split[1] to true
        } else {
            documentId to false
        }

        // Only files fetch their parent id for renameRemote; folders pass null.
        val data = if (isFile) {
            runBlocking {
                NetworkUtils.fetchFileInfo(
                    session = this@FilesProvider.session,
                    hash = id,
                    isFile = isFile
                )
            }
        }else null

        // runBlocking waits for its launched child, so the rename finishes before the
        // notification.
        runBlocking {
            launch {
                FileOps.renameRemote(session, id, displayName, data?.parentId, isFile)
            }
        }
        notifyDocumentChanged()
        return null
    }

    /**
     * Files are created as empty uploads and get "d/" ids; folders are created on the server and
     * get the bare hash FileOps returns.
     */
    override fun createDocument(
        parentDocumentId: String?,
        mimeType: String?,
        displayName: String?
    ): String? {
        if (parentDocumentId.isNullOrEmpty() || displayName.isNullOrEmpty()) {
            throw FileNotFoundException("Invalid documentId or displayName")
        }


        // Any type other than the directory type takes the file route; a null mimeType makes
        // uploadDocument use its cached parent, name and type instead of these arguments.
        if (mimeType != DocumentsContract.Document.MIME_TYPE_DIR) {
            // create document
            return uploadDocument(parentDocumentId, displayName, mimeType, null)
        }else {
            var folderHash: String? = null

            runBlocking {
                // folderHash stays null when the server returns nothing, and that null goes back
                // to the framework.
                folderHash = FileOps.createFolder(session, parentDocumentId, displayName)
            }

            notifyDocumentChanged()
            return folderHash
        }
    }

    /**
     * Queues the id and restarts a 250 ms timer; when it fires, all queued folders and files are
     * deleted in two server calls and the listing is refreshed.
     */
    override fun deleteDocument(documentId: String?) {
        if (documentId == null) {
            Log.e("DocumentsProvider", "Failed to delete item: hash is null")
            return
        }

        // Ids containing "/" (files) are queued in pendingFileDeletes and bare ids (folders) in
        // pendingFolderDeletes. The part after the first "/" is the id sent to the server.
        val (batch, id) = if (documentId.contains("/")) {
            val split = documentId.split("/")

            if (split.isEmpty()) Log.e("DocumentsProvider", "Failed to delete item: documentsId is incorrect")
            pendingFileDeletes to split[1]
        } else {
            pendingFolderDeletes to documentId
        }

        batch.add(id)

        // A document deleted while still marked as uploading loses its placeholder, found by hash.
        if (uploadingPlaceholders.any {it.second == id}) {
            try {
                val current = uploadingPlaceholders.first { it.second == id }
                uploadingPlaceholders.remove(current)
            }catch (e: Exception) {
                Log.e("DocumentsProvider", "Did not remove placeholder file from memory")
            }
        }

        // deletions arriving within 250 ms are sent to the server together
        if (syncing == false) syncJob?.cancel()
        // A batch whose server calls are running is left alone, and the new id goes out with the
        // next job. Example: three deletes 100 ms apart cancel the first two timers, and a single
        // batch leaves 250 ms after the third.
        syncJob = CoroutineScope(Dispatchers.Main).launch {
            delay(250L)
            syncing = true

            // Copies are taken and the queues cleared before the calls, so ids queued meanwhile
            // wait for the next batch.
            val delFolders = pendingFolderDeletes.toList()
            val delFiles   = pendingFileDeletes.toList()

            pendingFolderDeletes.clear()
            pendingFileDeletes.clear()

            // Each request goes out on the IO dispatcher, so the main thread is not held meanwhile.
            FileOps.deleteFolder(session, delFolders)
            FileOps.deleteFiles(session, delFiles)

            notifyDocumentChanged()

            syncing = false
        }
    }

    /**
     * Searches on the server, then filters the results locally by MIME type, size, modification
     * time and media kind.
     */
    override fun querySearchDocuments(
        rootId: String,
        projection: Array<out String>?,
        queryArgs: Bundle
    ): Cursor {
        val cursor = MatrixCursor(projection ?: documentProjection)

        val query = queryArgs.getString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "")
        val mimeTypes = queryArgs.getStringArray(DocumentsContract.QUERY_ARG_MIME_TYPES)

        // A default of -1 switches the size and time filters off.
        val minSize = queryArgs.getLong(DocumentsContract.QUERY_ARG_FILE_SIZE_OVER, -1)
        val modifiedAfter = queryArgs.getLong(DocumentsContract.QUERY_ARG_LAST_MODIFIED_AFTER, -1)
        val excludeMedia = queryArgs.getBoolean(DocumentsContract.QUERY_ARG_EXCLUDE_MEDIA, false)

        // The display-name query is a name pattern searched below the last listed folder, and an
        // empty query becomes "%".
        val pattern = query.ifEmpty { "%" }

        try {
            val data = runBlocking {
                FileOps.search(this@FilesProvider.session, parentDocumentId, pattern)
            }

            for (item in data) {
                try {
                    // The MIME type is guessed from the file name, so a name with no known
                    // extension counts as application/octet-stream.
                    val nestedMime =  URLConnection.guessContentTypeFromName(item.name) ?: "application/octet-stream"

                    if (mimeTypes != null) {
                        val mimeMatch = mimeTypes.any { filter ->
                            filter == "*/*" ||
                                    filter == nestedMime ||
                                    (filter.endsWith("/*") && nestedMime.startsWith(filter.removeSuffix("/*") + "/"))
                        }
                        if (!mimeMatch) continue
                    }

                    // Both thresholds are exclusive: with minSize 100, a 100-byte item is skipped.
                    // Times are scaled into milliseconds as in listings.
                    if (minSize >= 0 && item.size <= minSize) continue
                    if (modifiedAfter >= 0 && item.modified * 1000 <= modifiedAfter) continue

                    if (excludeMedia && (nestedMime.startsWith("image/") || nestedMime.startsWith("video/") || nestedMime.startsWith("audio/"))) continue

                    // The folder being searched is left out of its own results.
                    if (item.hash == this.parentDocumentId) continue

                    // Rows also go to cachedFiles, so a following queryDocument for a result can
                    // be answered from the cache.
                    addRow(cursor, item.hash, item.name, item.size, item.type ?: "unknown", item.modified * 1000, item.allowDelete, item.allowRename, item.allowMove, item.allowCopy, true)
                    notifyDocumentChanged()
                } catch (e: Exception) {
                    Log.e("Documents Provider", "Error while adding document to cursor: $e")
                }
            }

            return cursor
        } catch (e: Exception) {
            // A failure of the search call itself is reported as FileNotFoundException.
            throw FileNotFoundException("Error fetching documents: ${e.message}")
        }
    }

    /**
     * Serves a cached PNG from <cache>/provider, downloading it on first request; folder ids and
     * requests during a running download get FileNotFoundException.
     */
    override fun openDocumentThumbnail(documentId: String?, sizeHint: android.graphics.Point?, signal: CancellationSignal?): AssetFileDescriptor {
        val thumbFile = if (documentId == null || pendingThumbnails.contains(documentId)) {
            null
        } else {
            // For "f/abc" the hash is "abc"; a folder id has no second part and ends here.
            val hash = documentId.split("/").getOrNull(1)
            if (hash == null) {
                Log.e("Documents Provider", "Failed to fetch thumbnail. Hash is missing")
                null
            } else {
                // The mark set by addRow is removed on first use.
                val isVideo = videoDocumentIds.contains(documentId)
                if (isVideo) videoDocumentIds.remove(documentId)

                val cacheDir = File(context?.cacheDir, "provider")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }

                // we check if thumbnail is saved already to prevent server calls
                val thumbnailFile = File(cacheDir, "$hash-thumbnail.png")
                if (thumbnailFile.exists()) {
                    thumbnailFile
                } else {
                    // A thumbnail not on disk yet is downloaded now and returned when the server had
                    // one. Meanwhile other requests for the document are refused.
                    pendingThumbnails.add(documentId)
                    runBlocking {
                        // Blocks until the download ends; success is judged only by the file
                        // existing afterwards.
                        FileOps.downloadToFile(session, thumbnailFile, hash, isVideo = isVideo)
                    }
                    pendingThumbnails.remove(documentId)

                    thumbnailFile.takeIf { it.exists() }
                }
            }
        }

        if (thumbFile == null) throw FileNotFoundException()

        // The length is unknown, so the whole file from offset 0 is offered.
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(thumbFile, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * Turns one server item into a cursor row, choosing the document id, the MIME type and flags
     * from its permissions; with addCache the item also goes into cachedFiles under its full id.
     */
    fun addRow(cursor: MatrixCursor, realId: String, name: String, size: Long, mimeType: String,
               lastModified: Long, allowDelete: Boolean, allowRename: Boolean, allowMove: Boolean,
               allowCopy: Boolean, addCache: Boolean) {

        // Only the literal type "folder" marks a folder; any other type, including "unknown" and
        // "file", gives an "f/" id, e.g. hash "abc" becomes "f/abc".
        val documentId = if (mimeType == "folder") {
            realId
        } else {
            "f/${realId}"
        }

        val finalMime = if (mimeType == "folder") {
            Document.MIME_TYPE_DIR
        } else {
            // Files get their MIME type from the name's extension, not from the server type.
            URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        }

        // Images and videos both get FLAG_SUPPORTS_THUMBNAIL below; only videos are recorded in
        // videoDocumentIds.
        var isMedia = finalMime.contains("image/")
        if (!isMedia) {
            if (finalMime.contains("video/")) {
                videoDocumentIds.add(documentId)
                isMedia = true
            }
        }

        // The item is stored with the prefixed id as its hash, the id queryDocument looks up.
        if (addCache) cachedFiles.add(FileItem(finalMime, documentId, name, size, null, lastModified, null, null, allowDelete, allowRename, allowMove, allowCopy))

        // Without delete or copy permission the method stops here and no row is added, while the
        // cache entry above is kept.
        if (allowDelete == false || allowCopy == false) return

        var flags = 0

        if (allowDelete) {
            flags = flags or Document.FLAG_SUPPORTS_DELETE
        }

        // Only movable folders accept new children.
        if (allowMove) {
            flags = flags or Document.FLAG_SUPPORTS_MOVE
            if (finalMime == Document.MIME_TYPE_DIR) {
                flags = flags or Document.FLAG_DIR_SUPPORTS_CREATE
            }
        }

        if (allowRename) {
            flags = flags or Document.FLAG_SUPPORTS_RENAME
        }

        // Both branches add the same five columns and differ only in flags: folders prefer
        // last-modified sorting, media files support thumbnails.
        val row = when (finalMime) {
            Document.MIME_TYPE_DIR -> {
                flags = flags or Document.FLAG_DIR_PREFERS_LAST_MODIFIED

                // Dir cursor functions
                cursor.newRow().apply {
                    add(Document.COLUMN_DOCUMENT_ID, documentId)
                    add(Document.COLUMN_DISPLAY_NAME, name)
                    add(Document.COLUMN_SIZE, size)
                    add(Document.COLUMN_MIME_TYPE, finalMime)
                    add(Document.COLUMN_LAST_MODIFIED, lastModified)
                }
            }
            else -> {
                if (isMedia) {
                    flags = flags or Document.FLAG_SUPPORTS_THUMBNAIL
                }

                // File cursor functions
                cursor.newRow().apply {
                    add(Document.COLUMN_DOCUMENT_ID, documentId)
                    add(Document.COLUMN_DISPLAY_NAME, name)
                    add(Document.COLUMN_SIZE, size)
                    add(Document.COLUMN_MIME_TYPE, finalMime)
                    add(Document.COLUMN_LAST_MODIFIED, lastModified)
                }
            }
        }

        // Flags are set last so both branches' additions are included.
        row.add(Document.COLUMN_FLAGS, flags)
    }

    /**
     * Registers the user-change receiver once. On every call the session is rebuilt from secure
     * storage.
     */
    fun loadSession(sessionString: String?) {
        // Registration is attempted while the receiver field is null; an exception is logged and
        // does not stop the session load.
        if (userChangeReceiver == null) {
            try {
                userChangeReceiver = UserChangeReceiver(this)
                val userChangeIntentFilter = IntentFilter("com.galtavel.fm.USER_CHANGED")

                context?.let {
                    ReceiverCompat.register(it, userChangeReceiver, userChangeIntentFilter)
                }

            } catch (e: Exception) {
                Log.e("Documents Provider", "Failed to register user change receiver: $e")
            }
        }

        // Every value below is read from this encrypted preferences file, and a key missing there
        // gives a null field in the new session.
        val masterKey = MasterKey.Builder(context!!)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        val securePreferences = EncryptedSharedPreferences.create(
            context!!,
            "FlutterSecureStorage",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // Save a new session string, if one was given, under the stored session's key.
        if (sessionString != null) {
            // The first key containing "session" is reused, so a prefixed key is overwritten
            // rather than duplicated; with none, "session" is used.
            val key = securePreferences.all.keys.firstOrNull { it.contains("session") } ?: "session"
            securePreferences.edit().putString(key, sessionString).apply()
        }
        // The snapshot is taken after that, so a new session string is used at once.
        val stored = securePreferences.all

        // Load the credentials from the secure storage; stored keys carry a prefix.
        fun readValue(key: String): String? =
            stored.keys.firstOrNull { it.contains(key) }?.let { stored[it] as? String }

        // Keys match by substring and the first match wins, so a stored key "x_username" answers
        // readValue("username").
        this.session = StorageRoot(
            readValue("username"),
            readValue("password"),
            readValue("email"),
            readValue("session"),
            readValue("rootHash")
        )
    }

    /**
     * Notifies the URI that queryChildDocuments registered for the last listed folder; before any
     * listing the id is null.
     */
    fun notifyDocumentChanged() {
        val uri = DocumentsContract.buildDocumentUri("com.galtavel.fm.provider", parentDocumentId)
        context?.contentResolver?.notifyChange(uri, null)
    }

    /**
     * Reloads the session first when clearToken is true, then asks the framework to query the
     * roots again.
     */
    fun notifyRootsChanged(clearToken: Boolean) {
        if (clearToken) loadSession(null)

        val rootUri = DocumentsContract.buildRootsUri("com.galtavel.fm.provider")
        context?.contentResolver?.notifyChange(rootUri, null)
    }

    companion object {
        const val NO_FLAGS = 0

        /**
         * Adds a row without caching, for single-document answers in queryDocument; the !! checks
         * throw on a null id, name or type.
         */
        @JvmStatic
        fun addRowWithProvider(provider: FilesProvider, cursor: MatrixCursor, realId: String?, name: String?, size: Long, mimeType: String?,
                               lastModified: Long, allowDelete: Boolean, allowRename: Boolean, allowMove: Boolean,
                               allowCopy: Boolean) {
            provider.addRow(cursor, realId!!, name!!, size, mimeType!!, lastModified, allowDelete, allowRename, allowMove, allowCopy, false)
        }
    }

}
