/*
 * Wraps pfd's first descriptor in an auto-closing stream and uploads it; a cancel closes the
 * stream through StreamCloser.
 */
package com.galtavel.files_fm_app

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.util.Log
import storage.StreamCloser
import java.io.IOException

internal fun FilesProvider.openDocumentWorker(
  pfd: Array<out ParcelFileDescriptor>,
  signal: CancellationSignal?
) {
  try {
    val fileInput = ParcelFileDescriptor.AutoCloseInputStream(pfd[0])
    signal?.setOnCancelListener(StreamCloser(fileInput))
    // With no parentDocumentId, the stream is closed and nothing is uploaded.
    parentDocumentId ?: return fileInput.close()
    uploadDocument(null, null, null, fileInput)
  } catch (e: IOException) {
    Log.e("Documents Provider", "Error reading from input stream", e)
  }
}
