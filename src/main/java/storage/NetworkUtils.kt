package storage

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

object NetworkUtils {
    /** The server's address: https://storage.example, unless the system property storage.url names another. */
    val baseUrl: String
        get() = System.getProperty("storage.url") ?: "https://storage.example"

    val client = OkHttpClient()

    fun flag(value: Boolean) = if (value) "1" else "0"

    /**
     * Sends one request, with the session id as PHPSESSID and the body, if any, as a POST. Runs on
     * the IO dispatcher, so callers on the main thread may block on it. A failed answer throws
     * IOException.
     */
    suspend fun request(session: StorageRoot, path: String, vararg query: Pair<String, String?>, body: ByteArray? = null): ByteArray =
        withContext(Dispatchers.IO) {
            val url = "$baseUrl/$path".toHttpUrl().newBuilder()
            for ((name, value) in query) url.addQueryParameter(name, value)
            url.addQueryParameter("PHPSESSID", session.sessionId)
            val request = Request.Builder().url(url.build())
            if (body != null) request.post(body.toRequestBody())
            client.newCall(request.build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("$path answered ${response.code}")
                response.body!!.bytes()
            }
        }

    /** The items of a folder, or null when they can't be had. */
    suspend fun listRemoteFiles(session: StorageRoot, parentId: String): List<FileItem>? = try {
        parseItems(request(session, "ls.php", "i" to parentId).decodeToString())
    } catch (e: Exception) {
        Log.e("NetworkUtils", "Failed to list $parentId: $e")
        null
    }

    /** One item, with the session the server used, or null when it can't be had. */
    suspend fun fetchFileInfo(session: StorageRoot, hash: String?, isFile: Boolean): FileItem? = try {
        parseItem(JSONObject(request(session, "info.php", "i" to hash, "file" to flag(isFile)).decodeToString()))
    } catch (e: Exception) {
        Log.e("NetworkUtils", "Failed to fetch $hash: $e")
        null
    }

    fun parseItems(json: String): List<FileItem> {
        val items = JSONArray(json)
        return List(items.length()) { parseItem(items.getJSONObject(it)) }
    }

    private fun parseItem(item: JSONObject): FileItem {
        fun text(name: String) = if (item.isNull(name)) null else item.getString(name)
        return FileItem(
            text("type"), item.getString("hash"), item.getString("name"), item.getLong("size"),
            text("parentId"), item.getLong("modified"), text("session"), null,
            item.getBoolean("allowDelete"), item.getBoolean("allowRename"),
            item.getBoolean("allowMove"), item.getBoolean("allowCopy")
        )
    }
}
