package llc.itdev.incy.platform

import java.io.File
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.XrayTunnelManager

/** Privilege escalation on Linux, and the standalone engines that run through the helper. */
object LinuxEscalator {
    private val searchPath = listOf("/usr/bin", "/bin", "/usr/sbin", "/sbin", "/usr/local/bin", "/run/wrappers/bin")

    /** Pid marker of the running standalone engine, null when none runs. */
    @Volatile
    private var standalonePid: String? = null

    /** pkexec, `sudo -n` or doas, the first one installed. */
    fun resolveLinuxEscalator(): List<String>? = listOf(listOf("pkexec"), listOf("sudo", "-n"), listOf("doas"))
        .firstNotNullOfOrNull { command ->
            searchPath.map { File(it, command.first()) }.firstOrNull { it.canExecute() }
                ?.let { listOf(it.absolutePath) + command.drop(1) }
        }

    fun noEscalatorMessage(): String =
        "No privilege escalation tool found: install pkexec (polkit), sudo or doas to use TUN mode and the kill switch."

    fun isElevated(): Boolean = if (Platform.isWindows()) {
        runCatching { ProcessBuilder("net", "session").start().waitFor() == 0 }.getOrDefault(false)
    } else {
        System.getProperty("user.name") == "root"
    }

    /** Writes the engine's config to the work dir, starts it through the helper and applies its routes. */
    suspend fun startStandalone(config: VLESSConfig): Result<Unit> = runCatching {
        val raw = checkNotNull(config.rawConfig) { "${config.protocol.displayName} profile has no configuration" }
        val file = File(XrayTunnelManager.runtimeDir, "standalone-${config.protocol.name.lowercase()}.conf")
        file.parentFile.mkdirs()
        file.writeText(raw)
        val pid = XrayTunnelManager.startStandalone(file.absolutePath, NetworkConstants.API_PORT, NetworkConstants.SOCKS_PORT)
            .getOrThrow().trim()
        standalonePid = pid
        XrayTunnelManager.applyStandalone(NetworkConstants.TUN_DEVICE, config.address, NetworkConstants.TUN_ADDRESS, "true")
            .getOrThrow()
    }

    /** Stops the standalone engine this process started; does nothing when none runs. */
    suspend fun stopStandalone() {
        val pid = standalonePid ?: return
        XrayTunnelManager.stopStandalone(pid).getOrThrow()
        standalonePid = null
    }
}
