package com.galtavel.files_fm_app

import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StorageServer

/** The provider as the picker meets it: a stored login, the storage stand-in, the ContentResolver. */
@RunWith(RobolectricTestRunner::class)
abstract class PickerTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: StorageServer
    lateinit var provider: FilesProvider

    @Before
    fun startPicker() {
        server = StorageServer(SESSION, ROOT)
        System.setProperty("storage.url", "http://127.0.0.1:${server.start(0)}")
        storeLogin("ada")
        provider = Robolectric.setupContentProvider(FilesProvider::class.java)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("storage.url")
    }

    /** Stores the login as the app does after a sign-in, under prefixed keys. */
    fun storeLogin(username: String) = securePreferences(app).edit()
        .putString("app_username", username).putString("app_session", SESSION)
        .putString("app_rootHash", ROOT).commit()

    fun query(uri: Uri, args: Bundle? = null): List<Map<String, Any?>> =
        app.contentResolver.query(uri, null, args, null)!!.use { rows(it) }

    fun roots() = query(DocumentsContract.buildRootsUri(AUTHORITY))

    fun children(id: String) = query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, id))

    fun document(id: String) = query(uri(id)).single()

    fun uri(id: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, id)

    /** Counts the changes told to observers of the uri. */
    fun observe(uri: Uri): IntArray {
        val told = IntArray(1)
        app.contentResolver.registerContentObserver(uri, false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                told[0]++
            }
        })
        return told
    }

    companion object {
        const val AUTHORITY = "com.galtavel.fm.provider"
        const val SESSION = "session-1"
        const val ROOT = "root-hash"

        fun securePreferences(context: Context) = EncryptedSharedPreferences.create(
            context, "FlutterSecureStorage", MasterKey.Builder(context).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        fun rows(cursor: Cursor): List<Map<String, Any?>> = List(cursor.count) {
            cursor.moveToPosition(it)
            cursor.columnNames.associateWith { column ->
                val index = cursor.getColumnIndex(column)
                if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) cursor.getLong(index) else cursor.getString(index)
            }
        }
    }
}
