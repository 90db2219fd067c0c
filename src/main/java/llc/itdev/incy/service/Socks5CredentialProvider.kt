package llc.itdev.incy.service

import java.security.SecureRandom
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.CredentialVault

/**
 * Manages SOCKS5 credentials: the username in preferences, the password in the credential vault.
 */
class Socks5CredentialProvider(
    private val preferences: PreferencesManager,
) {
    /**
     * Get stored credentials or create new ones if none exist.
     * Does NOT regenerate when credentials are already stored.
     */
    suspend fun loadOrCreateCredentials(): Pair<String, String> {
        val existingUser = preferences.observeUsername().first()
        val existingPass = CredentialVault.retrieve("socks5_password")

        // Credentials already exist, return them (idempotent)
        if (existingUser.isNotEmpty() && !existingPass.isNullOrEmpty()) {
            return Pair(existingUser, existingPass)
        }

        // Missing or incomplete credentials: generate and store.
        return generateCredentials()
    }

    /**
     * Always generate and store fresh credentials.
     * Call explicitly when you need to rotate credentials.
     */
    suspend fun getCredentials(): Pair<String, String> {
        // Overwrites any stored pair, so the previous username and password are replaced.
        return generateCredentials()
    }

    /** Return stored credentials without generating when none exist. */
    suspend fun readCredentials(): Pair<String, String>? {
        val existingUser = preferences.observeUsername().first()
        val existingPass = CredentialVault.retrieve("socks5_password")

        return if (existingUser.isNotEmpty() && !existingPass.isNullOrEmpty()) {
            Pair(existingUser, existingPass)
        } else {
            null
        }
    }

    private suspend fun generateCredentials(): Pair<String, String> {
        val random = SecureRandom()
        val userBytes = ByteArray(4) // Short username suffix.
        val passBytes = ByteArray(16) // 128-bit password.

        random.nextBytes(userBytes)
        random.nextBytes(passBytes)

        // Four bytes give eight hex digits, for example "incy_0a1b2c3d"; the password is 32 hex
        // digits.
        val username = "incy_${userBytes.toHex()}"
        val password = passBytes.toHex()

        // The username is saved first; if storing the password then fails, the next load sees an
        // incomplete pair and regenerates.
        preferences.saveUsername(username)
        CredentialVault.store("socks5_password", password)
        return Pair(username, password)
    }

    /**
     * "%02x" prints every byte as two digits, including negative bytes, so the length is always
     * twice the byte count.
     */
    private fun ByteArray.toHex(): String = joinToString("") {
        "%02x".format(it)
    }
}
