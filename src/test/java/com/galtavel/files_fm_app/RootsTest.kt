package com.galtavel.files_fm_app

import android.content.Intent
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Root
import com.galtavel.fm.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RootsTest : PickerTest() {
    @Test
    fun oneRootForTheStoredLoginAndNoneWithout() {
        val root = roots().single()
        assertEquals("ada", root[Root.COLUMN_SUMMARY])
        assertEquals(ROOT, root[Root.COLUMN_ROOT_ID])
        assertEquals(ROOT, root[Root.COLUMN_DOCUMENT_ID])
        assertEquals("Files", root[Root.COLUMN_TITLE])
        assertEquals(R.mipmap.ic_launcher.toLong(), root[Root.COLUMN_ICON])
        assertEquals((Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_SEARCH).toLong(), root[Root.COLUMN_FLAGS])

        securePreferences(app).edit().clear().commit()
        assertEquals(0, roots().size)
    }

    @Test
    fun userChangeReReadsTheLoginAndTellsRootsObservers() {
        roots()
        val told = observe(DocumentsContract.buildRootsUri(AUTHORITY))
        storeLogin("bob")

        app.sendBroadcast(Intent("com.galtavel.fm.USER_CHANGED"))
        shadowOf(app.mainLooper).idle()

        assertEquals("bob", provider.session.username)
        assertEquals(1, told[0])
        assertEquals("bob", roots().single()[Root.COLUMN_SUMMARY])
    }

    @Test
    fun aSessionFromTheServerIsUsedAtOnceAndKept() {
        provider.loadSession("session-2")
        assertEquals("session-2", provider.session.sessionId)
        roots()
        assertEquals("session-2", provider.session.sessionId)
    }
}
