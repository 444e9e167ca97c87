/*
 * Looks up an item by name through FileOps and stores it in the caller's holder, replacing any
 * earlier value.
 */
package com.galtavel.files_fm_app

import storage.FileItem
import storage.FileOps
import kotlin.jvm.internal.Ref

suspend fun RenameDocumentInnerCoroutine(
    item: Ref.ObjectRef<FileItem?>,
    provider: FilesProvider,
    name: Ref.ObjectRef<String>,
    isFile: Ref.BooleanRef,
) {
    // A null provider context throws here before any lookup happens.
    item.element = FileOps.getItem(provider.context!!, provider.session, name.element, isFile.element, 0, 3)
}
