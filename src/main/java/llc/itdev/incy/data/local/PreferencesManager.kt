/*
 * Keeps user preferences and session data in a Properties file. The file is loaded once when the
 * object is built, and the routing and username values are mirrored into state flows for
 * observers. Every change writes the whole property set back to the file. save is synchronized, so
 * concurrent writers can't interleave edits to the shared Properties. A session save sets its
 * config id and start time, and clearing removes both keys.
 */
package llc.itdev.incy.data.local

import java.io.File
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** Preferences in a properties file, read once and written on each change. */
class PreferencesManager(private val file: File) {
    private val props = Properties().apply {
        // A missing file starts with no properties; a read error throws from the constructor.
        if (file.isFile) file.inputStream().use { load(it) }
    }
    /**
     * toBoolean gives true only for "true" in any case, so an unset key leaves routing off.
     */
    private val routingEnabled = MutableStateFlow(props.getProperty("routing_enabled").toBoolean())
    /**
     * An unset username reads as the empty string.
     */
    private val username = MutableStateFlow(props.getProperty("username", ""))

    fun routingEnabled(): Flow<Boolean> = routingEnabled

    fun observeUsername(): Flow<String> = username

    /**
     * The flow updates only after the file write succeeds.
     */
    suspend fun saveUsername(name: String) = withContext(Dispatchers.IO) {
        save("username" to name)
        username.value = name
    }

    /**
     * A null configId removes the id key, while the start time is still written.
     */
    fun saveSession(configId: String?, startedAt: Long) =
        save("session_config_id" to configId, "session_started_at" to startedAt.toString())

    fun clearSession() = save("session_config_id" to null, "session_started_at" to null)

    /** A null value removes the key. */
    @Synchronized
    private fun save(vararg entries: Pair<String, String?>) {
        for ((key, value) in entries) {
            if (value == null) props.remove(key) else props.setProperty(key, value)
        }
        // The whole set is rewritten each time, replacing the file's contents.
        file.outputStream().use { props.store(it, null) }
    }
}
