/*
 * Secrets live as key-value properties in one file. Each store reads the whole file, sets one key
 * and rewrites it; each retrieve rereads the file, so nothing is cached.
 */
package llc.itdev.incy.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/** Secrets in `vault.properties` in the data directory, readable by its owner only. */
object CredentialVault {
    private val file: File
        get() = File(PlatformPaths.getDataDir(), "vault.properties")

    /**
     * Synchronized so that two concurrent stores cannot lose each other's key in the
     * read-modify-write.
     */
    @Synchronized
    fun store(key: String, value: String) {
        val props = load()
        props.setProperty(key, value)
        val vault = file
        vault.createNewFile()
        // Restricted before the secret is written.
        if (!Platform.isWindows()) {
            Files.setPosixFilePermissions(vault.toPath(), PosixFilePermissions.fromString("rw-------"))
        }
        vault.outputStream().use { props.store(it, null) }
    }

    fun retrieve(key: String): String? = load().getProperty(key)

    private fun load() = Properties().apply {
        if (file.isFile) file.inputStream().use { load(it) }
    }
}
