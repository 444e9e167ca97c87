/*
 * Creates a file from an in-memory byte array with the provider's session and stores the returned
 * string in rv.
 */
package com.galtavel.files_fm_app

import storage.FileOps
import kotlin.jvm.internal.Ref

internal suspend fun FilesProvider.createFileWorker(
  rv: Ref.ObjectRef<String?>,
  parentId: Ref.ObjectRef<String?>,
  mimeType: Ref.ObjectRef<String?>,
  displayName: Ref.ObjectRef<String?>,
  bytes: ByteArray
) {
  rv.element = FileOps.createFile(
    session,
    parentId.element,
    mimeType.element,
    displayName.element,
    bytes
  )
}
