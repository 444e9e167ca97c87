/*
 * Replaces the holder's list with a FileOps search for the query under the provider's parent
 * document id.
 */
package com.galtavel.files_fm_app

import storage.FileItem
import storage.FileOps
import kotlin.jvm.internal.Ref

suspend fun SearchDocumentsInnerCoroutine(
    results: Ref.ObjectRef<List<FileItem>>,
    provider: FilesProvider,
    query: Ref.ObjectRef<String>,
) {
    results.element = FileOps.search(provider.session, provider.parentDocumentId, query.element)
}
