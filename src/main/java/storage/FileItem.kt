package storage

/**
 * An item as the server describes it. In the provider's cache, type is the MIME type and hash the
 * document id. session is sent only by info.php; extra is not sent by the server.
 */
data class FileItem(
    val type: String?,
    val hash: String,
    val name: String,
    val size: Long,
    val parentId: String?,
    val modified: Long,
    val session: String?,
    val extra: String?,
    val allowDelete: Boolean,
    val allowRename: Boolean,
    val allowMove: Boolean,
    val allowCopy: Boolean
)
