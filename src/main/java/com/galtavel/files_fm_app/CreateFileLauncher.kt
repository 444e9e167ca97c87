/*
 * Starts createFileWorker as a new coroutine in the caller's scope and returns its Job, so the
 * caller can join it before reading rv.
 */
package com.galtavel.files_fm_app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal fun FilesProvider.createFileLauncher(
    scope: CoroutineScope,
    rv: Ref.ObjectRef<String?>,
    parentId: Ref.ObjectRef<String?>,
    mimeType: Ref.ObjectRef<String?>,
    displayName: Ref.ObjectRef<String?>,
    bytes: ByteArray
): Job = scope.launch {
    createFileWorker(rv, parentId, mimeType, displayName, bytes)
}
