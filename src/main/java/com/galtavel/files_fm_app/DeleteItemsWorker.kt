/*
 * Deletes folders and files in one FileOps call; any Exception is logged and swallowed rather than
 * rethrown.
 */
package com.galtavel.files_fm_app

import android.util.Log
import storage.FileOps

internal suspend fun FilesProvider.deleteItemsWorker(
    folderIds: List<String>,
    fileIds: List<String>
) {
    try {
        FileOps.deleteItems(session, folderIds, fileIds)
    } catch (e: Exception) {
        Log.e("DocumentsProvider", "Failed to delete items: $e")
    }

}
