package storage

/** The stored login; the session id goes with every request to the server. */
data class StorageRoot(
    val username: String?,
    val password: String?,
    val email: String?,
    val sessionId: String?,
    val rootHash: String?
)
