/*
 * Renames an entry from oldName to newName through FileOps in the provider's session, reading the
 * holders' current values.
 */
package com.galtavel.files_fm_app

import storage.FileOps
import kotlin.jvm.internal.Ref

suspend fun RenameDocumentSecondCoroutine(
    provider: FilesProvider,
    oldName: Ref.ObjectRef<String>,
    newName: Ref.ObjectRef<String>,
    name: String,
    isFile: Ref.BooleanRef,
) {
    FileOps.rename(provider.session, oldName.element, newName.element, name, isFile.element, 0, 5)
}
