package com.galtavel.files_fm_app

import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import storage.FileItem
import stubs.ShadowPipe
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import kotlin.jvm.internal.Ref

@Config(shadows = [ShadowPipe::class])
class EditTest : PickerTest() {
    @Before
    fun listRoot() {
        roots()
        children(ROOT)
    }

    private fun create(mimeType: String, name: String) =
        DocumentsContract.getDocumentId(DocumentsContract.createDocument(app.contentResolver, uri(ROOT), mimeType, name)!!)

    private fun content(name: String) = server.find(ROOT, name)?.content

    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

    private fun flag(value: Boolean) = Ref.BooleanRef().apply { element = value }

    /** Waits, a few seconds at most, for work on another thread, running the main looper meanwhile. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(app.mainLooper).idle()
        }
    }

    private fun awaitContent(name: String, expected: ByteArray) {
        await { expected.contentEquals(content(name)) }
        assertArrayEquals(expected, content(name))
    }

    @Test
    fun createsFoldersAndEmptyFilesAndRefusesAnEmptyName() {
        val folder = create(Document.MIME_TYPE_DIR, "new")
        assertEquals("folder", server.items[folder]!!.type)
        assertEquals(ROOT, server.items[folder]!!.parentId)

        val file = create("text/plain", "n.txt")
        assertEquals("d/${server.find(ROOT, "n.txt")!!.hash}", file)
        assertArrayEquals(ByteArray(0), content("n.txt"))

        try {
            create("text/plain", "")
            throw AssertionError("an empty name was taken")
        } catch (expected: FileNotFoundException) {
        }
    }

    @Test
    fun writesTheContentIntoTheOpenedDocument() {
        val id = create("text/plain", "w.txt")
        create("text/plain", "other.txt")
        app.contentResolver.openOutputStream(uri(id))!!.use { it.write("written".toByteArray()) }

        awaitContent("w.txt", "written".toByteArray())
        assertEquals(1, server.items.values.count { it.name == "w.txt" })
        assertArrayEquals(ByteArray(0), content("other.txt"))
    }

    @Test
    fun renamesAFileAndAFolderInTheirParent() {
        val file = server.add(ROOT, "a.txt", "text/plain", ByteArray(1)).hash
        val folder = server.add(ROOT, "dir", "folder", null).hash

        DocumentsContract.renameDocument(app.contentResolver, uri("f/$file"), "b.txt")
        DocumentsContract.renameDocument(app.contentResolver, uri(folder), "dir2")

        assertEquals(file, server.find(ROOT, "b.txt")!!.hash)
        assertEquals(folder, server.find(ROOT, "dir2")!!.hash)
    }

    @Test
    fun deletesABurstTogetherAfter250MillisecondsOffTheMainThread() {
        val file = server.add(ROOT, "a.txt", "text/plain", ByteArray(1)).hash
        val folder = server.add(ROOT, "dir", "folder", null).hash
        server.add(folder, "inner.txt", "text/plain", ByteArray(1))
        val told = observe(uri(ROOT))

        DocumentsContract.deleteDocument(app.contentResolver, uri("f/$file"))
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(200))
        DocumentsContract.deleteDocument(app.contentResolver, uri(folder))
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(200))
        assertEquals(4, server.items.size)

        // The server is held while the batch goes out, and the main thread does not wait for it.
        synchronized(server) {
            shadowOf(app.mainLooper).idleFor(Duration.ofMillis(100))
            assertEquals(4, server.items.size)
        }
        await { told[0] > 0 }
        assertEquals(setOf(ROOT), server.items.keys)
        assertEquals(1, told[0])
    }

    @Test
    fun createHelpersUploadBytesAndStreams() = runBlocking {
        val hash = ref<String?>(null)
        provider.createFileLauncher(this, hash, ref(ROOT), ref("text/plain"), ref("bytes.txt"), "abc".toByteArray()).join()
        assertEquals(server.find(ROOT, "bytes.txt")!!.hash, hash.element)

        val source = File(app.cacheDir, "source").apply { writeText("streamed") }
        val stream = ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY))
        provider.createFileStreamLauncher(this, hash, ref(ROOT), ref("text/plain"), ref("stream.txt"), stream).join()
        assertArrayEquals("streamed".toByteArray(), content("stream.txt"))

        create("text/plain", "worker.txt")
        provider.openDocumentWorker(arrayOf(ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)), null)
        assertArrayEquals("streamed".toByteArray(), content("worker.txt"))
    }

    @Test
    fun renameHelpersFetchTheParentThenRename() = runBlocking {
        val file = server.add(ROOT, "a.txt", "text/plain", ByteArray(1)).hash
        val item = ref<FileItem?>(null)
        RenameDocumentCoroutine(this, item, provider, ref(file), flag(true)).join()
        assertEquals(ROOT, item.element!!.parentId)

        RenameDocumentSecondCoroutine(provider, ref(file), ref("b.txt"), item.element!!.parentId!!, flag(true))
        assertEquals(file, server.find(ROOT, "b.txt")!!.hash)
    }

    @Test
    fun deleteHelpersDeleteItemsAndUploadPlaceholders() = runBlocking {
        val file = server.add(ROOT, "a.txt", "text/plain", ByteArray(1)).hash
        val folder = server.add(ROOT, "dir", "folder", null).hash
        provider.deleteDocumentsLauncher(this, listOf(folder), listOf(file)).join()
        assertEquals(setOf(ROOT), server.items.keys)

        document(create("text/plain", "up.txt"))
        provider.deletePlaceholderWorker(ref("Uploading-up.txt"))
        assertNull(server.find(ROOT, "up.txt"))
        assertNotNull(server.items[ROOT])
    }
}
