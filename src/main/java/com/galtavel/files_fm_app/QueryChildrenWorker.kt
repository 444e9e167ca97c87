package com.galtavel.files_fm_app

import storage.FileItem
import storage.FileOps
import kotlin.jvm.internal.Ref

internal suspend fun FilesProvider.queryChildrenWorker(
  rv: Ref.ObjectRef<List<FileItem>?>,
  parentId: String
) {
  // Children of parentId are listed with the current session.
  rv.element = FileOps.queryChildren(session, parentId)
}
