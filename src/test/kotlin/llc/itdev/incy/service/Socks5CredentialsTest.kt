/*
 * Checks Socks5CredentialProvider with PreferencesManager and CredentialVault on temp files. It
 * creates a username and password pair once, reads the same pair after new instances are built,
 * and replaces it when asked. It reads null when either half is missing or empty, and the vault
 * file is readable and writable by its owner only.
 */
package llc.itdev.incy.service

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.CredentialVault
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class Socks5CredentialsTest {
    @TempDir
    lateinit var dir: File

    private val prefsFile get() = File(dir, "preferences.properties")

    @BeforeEach
    fun useTempDataDir() {
        // Runs before each test, so the vault lands in this test's temp dir and no test sees
        // another's data.
        System.setProperty("incy.data.dir", dir.path)
    }

    @Test
    fun `creates one pair, keeps it across restarts and replaces it on request`() = runBlocking {
        val provider = Socks5CredentialProvider(PreferencesManager(prefsFile))
        assertNull(provider.readCredentials())

        val (user, pass) = provider.loadOrCreateCredentials()
        // The username is incy_ plus 8 hex digits, and the password is 32 hex digits.
        assertTrue(Regex("incy_[0-9a-f]{8}").matches(user))
        assertTrue(Regex("[0-9a-f]{32}").matches(pass))
        assertEquals(user to pass, provider.loadOrCreateCredentials())
        // A new provider on the same preferences file reads the stored pair, standing in for a
        // restart.
        assertEquals(user to pass, Socks5CredentialProvider(PreferencesManager(prefsFile)).readCredentials())
        assertEquals(user to pass, Socks5CredentialProvider(PreferencesManager(prefsFile)).loadOrCreateCredentials())

        // getCredentials makes a new pair and stores it, which both the old and a new provider
        // then read.
        val rotated = provider.getCredentials()
        assertNotEquals(user to pass, rotated)
        assertEquals(rotated, provider.readCredentials())
        assertEquals(rotated, Socks5CredentialProvider(PreferencesManager(prefsFile)).readCredentials())

        val vault = File(dir, "vault.properties").toPath()
        // Only the owner may read and write the vault file.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(vault)))
    }

    @Test
    fun `an incomplete pair reads as null`() = runBlocking {
        // A password with no username reads as null.
        CredentialVault.store("socks5_password", "secret")
        assertNull(Socks5CredentialProvider(PreferencesManager(prefsFile)).readCredentials())

        // An empty password, even with a username saved, also reads as null.
        CredentialVault.store("socks5_password", "")
        val prefs = PreferencesManager(prefsFile).apply { saveUsername("incy_00000000") }
        assertNull(Socks5CredentialProvider(prefs).readCredentials())
    }
}
