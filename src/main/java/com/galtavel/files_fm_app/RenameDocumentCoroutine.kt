/*
 * Launches a coroutine that runs RenameDocumentInnerCoroutine, which stores the looked-up item in
 * the caller's holder; join the returned Job before reading item.element.
 */
package com.galtavel.files_fm_app

import storage.FileItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun RenameDocumentCoroutine(
    scope: CoroutineScope,
    item: Ref.ObjectRef<FileItem?>,
    provider: FilesProvider,
    name: Ref.ObjectRef<String>,
    isFile: Ref.BooleanRef,
): Job {
    return scope.launch {
        RenameDocumentInnerCoroutine(item, provider, name, isFile)
    }
}
