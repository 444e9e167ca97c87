package com.galtavel.files_fm_app

import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.galtavel.files_fm_app.PickerTest.Companion.AUTHORITY
import com.galtavel.files_fm_app.PickerTest.Companion.rows
import com.galtavel.files_fm_app.PickerTest.Companion.securePreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example of the README, kept out of the default test run: against a storage server started
 * by hand, it stores the login as the app does after a sign-in, then does what the file picker
 * does: lists the roots and the root folder, and reads the document named -Dname.
 */
@RunWith(RobolectricTestRunner::class)
class PickerExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        securePreferences(app).edit()
            .putString("app_username", System.getProperty("username", "user"))
            .putString("app_session", System.getProperty("session"))
            .putString("app_rootHash", System.getProperty("rootHash")).commit()
        Robolectric.setupContentProvider(FilesProvider::class.java)

        fun list(uri: android.net.Uri) = app.contentResolver.query(uri, null, null as android.os.Bundle?, null)!!
            .use { rows(it) }.onEach { println(it) }

        println("Roots:")
        val root = list(DocumentsContract.buildRootsUri(AUTHORITY)).single()[DocumentsContract.Root.COLUMN_DOCUMENT_ID] as String
        println("Documents in the root:")
        val document = list(DocumentsContract.buildChildDocumentsUri(AUTHORITY, root))
            .single { it[Document.COLUMN_DISPLAY_NAME] == System.getProperty("name") }[Document.COLUMN_DOCUMENT_ID] as String
        val bytes = app.contentResolver.openInputStream(DocumentsContract.buildDocumentUri(AUTHORITY, document))!!.use { it.readBytes() }
        println("Content of ${System.getProperty("name")}:")
        println(bytes.decodeToString())
    }
}
