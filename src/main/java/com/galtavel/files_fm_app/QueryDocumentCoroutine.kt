/*
 * Launches a coroutine that passes the shared result holder and the include-details flag to the
 * provider's query worker; callers read the holder after the returned Job completes.
 */
package com.galtavel.files_fm_app

import storage.FileItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun QueryDocumentCoroutine(
    scope: CoroutineScope,
    result: Ref.ObjectRef<FileItem?>,
    provider: FilesProvider,
    documentId: String?,
    includeDetails: Ref.BooleanRef,
): Job {
    return scope.launch {
        // If documentId is null, the non-null assertion throws inside the launched coroutine
        // rather than at the call.
        provider.queryDocumentWorker(result, documentId!!, includeDetails)
    }
}
