/*
 * Creates a file from an open input stream through FileOps, reading the parent id, MIME type and
 * name from their Ref holders at call time.
 */
package com.galtavel.files_fm_app

import android.os.ParcelFileDescriptor
import storage.FileOps
import kotlin.jvm.internal.Ref

internal suspend fun FilesProvider.createFileStreamWorker(
  rv: Ref.ObjectRef<String?>,
  parentId: Ref.ObjectRef<String?>,
  mimeType: Ref.ObjectRef<String?>,
  displayName: Ref.ObjectRef<String?>,
  fileStream: ParcelFileDescriptor.AutoCloseInputStream
) {
  rv.element = FileOps.createFileFromStream(
    session,
    parentId.element,
    mimeType.element,
    displayName.element,
    fileStream
  )
}
