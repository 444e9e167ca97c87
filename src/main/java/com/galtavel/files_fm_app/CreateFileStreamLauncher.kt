/*
 * Starts createFileStreamWorker as a coroutine in the given scope and returns its Job.
 */
package com.galtavel.files_fm_app

import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal fun FilesProvider.createFileStreamLauncher(
    scope: CoroutineScope,
    rv: Ref.ObjectRef<String?>,
    parentId: Ref.ObjectRef<String?>,
    mimeType: Ref.ObjectRef<String?>,
    displayName: Ref.ObjectRef<String?>,
    fileStream: ParcelFileDescriptor.AutoCloseInputStream
): Job = scope.launch {
    // The result reaches rv only when this body finishes, so callers must join the Job before
    // reading it.
    createFileStreamWorker(rv, parentId, mimeType, displayName, fileStream)
}
