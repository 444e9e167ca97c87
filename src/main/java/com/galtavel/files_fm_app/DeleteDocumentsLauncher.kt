/*
 * Launches deleteItemsWorker in the given scope and returns its Job, passing both id lists through
 * unchanged.
 */
package com.galtavel.files_fm_app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun FilesProvider.deleteDocumentsLauncher(
    scope: CoroutineScope,
    folderIds: List<String>,
    fileIds: List<String>
): Job = scope.launch {
    deleteItemsWorker(folderIds, fileIds)
}
