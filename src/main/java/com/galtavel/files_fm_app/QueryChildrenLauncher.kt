/*
 * Starts queryChildrenWorker for parentId in a new coroutine of the scope; the child list reaches
 * rv when the returned Job completes.
 */
package com.galtavel.files_fm_app

import storage.FileItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal fun FilesProvider.queryChildrenLauncher(
    scope: CoroutineScope,
    rv: Ref.ObjectRef<List<FileItem>?>,
    parentId: String
): Job = scope.launch {
    queryChildrenWorker(rv, parentId)
}
