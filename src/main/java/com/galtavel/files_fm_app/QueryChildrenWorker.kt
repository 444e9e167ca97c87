package com.galtavel.files_fm_app

import d7.FileItem
import d7.FileOps
import kotlin.jvm.internal.Ref

internal suspend fun FilesProvider.queryChildrenWorker(
  rv: Ref.ObjectRef<List<FileItem>?>,
  parentId: String
) {
  // Children of parentId are listed under the current session's root.
  rv.element = FileOps.queryChildren(session.rootId, parentId)
}
