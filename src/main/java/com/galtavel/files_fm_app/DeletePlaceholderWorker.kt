/*
 * Removes the upload placeholder whose first value matches the given id. Its path joins
 * pendingFileDeletes, the entry leaves uploadingPlaceholders, and FileOps deletes everything
 * pending.
 */
package com.galtavel.files_fm_app

import android.util.Log
import storage.FileOps
import kotlin.jvm.internal.Ref

internal suspend fun FilesProvider.deletePlaceholderWorker(
  accuratePlaceholderFile: Ref.ObjectRef<String?>
) {
  val placeHolderFile =
    try {
      uploadingPlaceholders.firstOrNull {
        it.first == accuratePlaceholderFile.element
      }
    } catch (e: Exception) {
      Log.e("Documents Provider", "Failed to delete placeHolderFile", e)
      return
    }
  try {
    // If no placeholder matches, or its path is null, the call ends with nothing changed.
    placeHolderFile ?: return
    val path = placeHolderFile.second ?: return
    pendingFileDeletes.add(path)
    uploadingPlaceholders.remove(placeHolderFile)
    FileOps.deleteItems(
      session,
      pendingFolderDeletes,
      pendingFileDeletes
    )
  } catch (e: Exception) {
    Log.e("Documents Provider", "Failed to delete placeHolderFile", e)
  }
}
