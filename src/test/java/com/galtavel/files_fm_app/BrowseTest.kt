package com.galtavel.files_fm_app

import android.content.ContentResolver
import android.graphics.Point
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import storage.FileItem
import java.io.File
import java.io.FileNotFoundException
import kotlin.jvm.internal.Ref

class BrowseTest : PickerTest() {
    lateinit var docs: String
    lateinit var sub: String
    lateinit var text: String
    lateinit var image: String
    lateinit var video: String
    lateinit var report: String

    /** docs/ holds sub/ (with report.txt), a.txt, b.png and c.mp4; report.pdf lies in the root. */
    @Before
    fun fill() {
        docs = server.add(ROOT, "docs", "folder", null).hash
        sub = server.add(docs, "sub", "folder", null).hash
        text = server.add(docs, "a.txt", "text/plain", "hello".toByteArray()).apply { modified = 90 }.hash
        image = server.add(docs, "b.png", "image/png", "png-bytes".toByteArray()).apply { modified = 200 }.hash
        video = server.add(docs, "c.mp4", "video/mp4", ByteArray(40)).hash
        report = server.add(sub, "report.txt", "text/plain", ByteArray(3)).apply { modified = 300 }.hash
        server.add(ROOT, "report.pdf", "application/pdf", ByteArray(3))
        server.add(docs, "locked.txt", "text/plain", ByteArray(1)).allowCopy = false
        roots()
    }

    @Test
    fun listsAFolderWithIdsNamesSizesMimeTypesTimesAndFlags() {
        server.items[text]!!.allowRename = false
        val rows = children(docs).associateBy { it[Document.COLUMN_DISPLAY_NAME] }
        assertEquals(setOf("sub", "a.txt", "b.png", "c.mp4"), rows.keys)

        val folderFlags = Document.FLAG_SUPPORTS_RENAME or Document.FLAG_DIR_SUPPORTS_CREATE or
            Document.FLAG_SUPPORTS_MOVE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_DIR_PREFERS_LAST_MODIFIED
        val fileFlags = Document.FLAG_SUPPORTS_RENAME or Document.FLAG_SUPPORTS_MOVE or Document.FLAG_SUPPORTS_DELETE
        assertEquals(listOf(sub, "sub", 0L, Document.MIME_TYPE_DIR, folderFlags.toLong()), columns(rows["sub"]!!))
        val unrenamable = Document.FLAG_SUPPORTS_MOVE or Document.FLAG_SUPPORTS_DELETE
        assertEquals(listOf("f/$text", "a.txt", 5L, "text/plain", unrenamable.toLong()), columns(rows["a.txt"]!!))
        assertEquals(90_000L, rows["a.txt"]!![Document.COLUMN_LAST_MODIFIED])
        assertEquals((fileFlags or Document.FLAG_SUPPORTS_THUMBNAIL).toLong(), rows["b.png"]!![Document.COLUMN_FLAGS])
        assertEquals("video/mp4", rows["c.mp4"]!![Document.COLUMN_MIME_TYPE])
    }

    private fun columns(row: Map<String, Any?>) = listOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS).map { row[it] }

    @Test
    fun detailsComeFromTheListingOnceThenFromTheServer() {
        children(docs)
        server.items[text]!!.name = "renamed.txt"

        assertEquals("a.txt", document("f/$text")[Document.COLUMN_DISPLAY_NAME])
        val fetched = document("f/$text")
        assertEquals("renamed.txt", fetched[Document.COLUMN_DISPLAY_NAME])
        assertEquals(90_000L, fetched[Document.COLUMN_LAST_MODIFIED])
        assertEquals("report.txt", document("f/$report")[Document.COLUMN_DISPLAY_NAME])
        assertEquals(Document.MIME_TYPE_DIR, document(ROOT)[Document.COLUMN_MIME_TYPE])
        assertTrue(securePreferences(app).all.containsValue(SESSION))
    }

    @Test
    fun readsTheServersBytesAndDropsTheDownloadOnClose() {
        val download = File(app.cacheDir, "provider/$text-tmp")
        assertFalse(download.parentFile!!.exists())

        val stream = app.contentResolver.openInputStream(uri("f/$text"))!!
        assertArrayEquals("hello".toByteArray(), stream.readBytes())
        assertTrue(download.exists())
        stream.close()
        shadowOf(app.mainLooper).idle()
        assertFalse(download.exists())
    }

    @Test
    fun searchFindsNamesBelowTheListedFolderAndAppliesEachFilter() {
        children(docs)
        fun search(query: String, args: Bundle.() -> Unit = {}): Set<Any?> {
            val bundle = Bundle().apply { putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, query); args() }
            return query(DocumentsContract.buildSearchDocumentsUri(AUTHORITY, ROOT, query), bundle)
                .map { it[Document.COLUMN_DISPLAY_NAME] }.toSet()
        }

        assertEquals(setOf("report.txt"), search("report"))
        assertEquals(setOf("sub", "a.txt", "b.png", "c.mp4", "report.txt"), search(""))
        assertEquals(setOf("b.png"), search("") { putStringArray(DocumentsContract.QUERY_ARG_MIME_TYPES, arrayOf("image/*")) })
        assertEquals(setOf("a.txt", "b.png", "c.mp4"), search("") { putLong(DocumentsContract.QUERY_ARG_FILE_SIZE_OVER, 3) })
        assertEquals(setOf("sub", "c.mp4", "report.txt"), search("") { putLong(DocumentsContract.QUERY_ARG_LAST_MODIFIED_AFTER, 200_000) })
        assertEquals(setOf("sub", "a.txt", "report.txt"), search("") { putBoolean(DocumentsContract.QUERY_ARG_EXCLUDE_MEDIA, true) })
    }

    @Test
    fun thumbnailComesFromTheServerThenFromTheCache() {
        children(docs)
        assertArrayEquals("png-bytes".toByteArray(), thumbnail("f/$image"))
        server.items[image]!!.content = "changed".toByteArray()
        assertArrayEquals("png-bytes".toByteArray(), thumbnail("f/$image"))

        for (missing in listOf("f/$video", "f/nothing")) {
            try {
                thumbnail(missing)
                throw AssertionError("no thumbnail expected for $missing")
            } catch (expected: FileNotFoundException) {
            }
        }
    }

    private fun thumbnail(id: String): ByteArray {
        val size = Bundle().apply { putParcelable(ContentResolver.EXTRA_SIZE, Point(64, 64)) }
        return app.contentResolver.openTypedAssetFileDescriptor(uri(id), "image/*", size, null)!!
            .createInputStream().use { it.readBytes() }
    }

    @Test
    fun helperFunctionsLeaveTheServersAnswerInTheirRef() = runBlocking {
        val listed = Ref.ObjectRef<List<FileItem>?>()
        provider.queryChildrenLauncher(this, listed, docs).join()
        assertEquals(setOf("sub", "a.txt", "b.png", "c.mp4", "locked.txt"), listed.element!!.map { it.name }.toSet())

        val item = Ref.ObjectRef<FileItem?>()
        QueryDocumentCoroutine(this, item, provider, "f/$text", Ref.BooleanRef().apply { element = true }).join()
        assertEquals(docs, item.element!!.parentId)

        children(docs)
        val found = Ref.ObjectRef<List<FileItem>>()
        SearchDocumentsCoroutine(this, found, provider, Ref.ObjectRef<String>().apply { element = "report%" }).join()
        assertNotNull(found.element.singleOrNull { it.hash == report })
    }
}
