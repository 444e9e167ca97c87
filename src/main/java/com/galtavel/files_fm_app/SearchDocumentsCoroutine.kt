/*
 * Launches a coroutine that runs the search and leaves its list in the shared results holder,
 * ready once the returned Job completes.
 */
package com.galtavel.files_fm_app

import storage.FileItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun SearchDocumentsCoroutine(
    scope: CoroutineScope,
    results: Ref.ObjectRef<List<FileItem>>,
    provider: FilesProvider,
    query: Ref.ObjectRef<String>,
): Job {
    return scope.launch {
        SearchDocumentsInnerCoroutine(results, provider, query)
    }
}
