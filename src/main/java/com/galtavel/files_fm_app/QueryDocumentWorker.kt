/*
 * Looks up one document with the provider's context and session; includeDetails is read once, when
 * FileOps is called.
 */
package com.galtavel.files_fm_app

import android.content.Context
import storage.FileItem
import storage.FileOps
import kotlin.jvm.internal.Ref

internal suspend fun FilesProvider.queryDocumentWorker(
  rv: Ref.ObjectRef<FileItem?>,
  documentId: String,
  includeDetails: Ref.BooleanRef
) {
  rv.element = FileOps.queryDocument(
    context!!,
    session,
    documentId,
    includeDetails.element
  )
}
