/*
 * Points the system proxy at the core's SOCKS port and back: macOS through MacSystemProxy, Linux
 * through GNOME gsettings, Windows through the per-user Internet Settings registry key. Each
 * setting runs through execChecked, which throws on a nonzero exit, so a failed step ends enable
 * before the flag is set.
 */
package llc.itdev.incy.platform

/** Points the system proxy at the core's SOCKS port, and takes it back. */
object SystemProxyHandler {
    private const val internetSettings = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"

    /** Set by enable(), so that disable() reverts only what enable() set. */
    @Volatile
    private var enabled = false

    fun enable(serverAddress: String = "", bypass: String = "") {
        // Blank entries are dropped, so an empty serverAddress or bypass adds nothing; with only
        // serverAddress set, the list holds four hosts.
        val hosts = listOf("localhost", "127.0.0.0/8", "::1", serverAddress, bypass).filter { it.isNotBlank() }
        when {
            Platform.isMac() -> MacSystemProxy.enable(NetworkConstants.SOCKS_PORT, bypass)
            Platform.isLinux() -> {
                gsettings("org.gnome.system.proxy.socks", "host", "127.0.0.1")
                gsettings("org.gnome.system.proxy.socks", "port", NetworkConstants.SOCKS_PORT.toString())
                gsettings("org.gnome.system.proxy", "ignore-hosts", hosts.joinToString(", ", "[", "]") { "'$it'" })
                // The mode switches last, after the host, port and ignore list are in place.
                gsettings("org.gnome.system.proxy", "mode", "manual")
            }
            Platform.isWindows() -> {
                reg("ProxyServer", "REG_SZ", "socks=127.0.0.1:${NetworkConstants.SOCKS_PORT}")
                // Entries are joined with ';' and end with <local>, which bypasses hostnames
                // without a dot.
                reg("ProxyOverride", "REG_SZ", (hosts + "<local>").joinToString(";"))
                reg("ProxyEnable", "REG_DWORD", "1")
            }
        }
        enabled = true
    }

    fun disable() {
        if (!enabled) return
        when {
            Platform.isMac() -> MacSystemProxy.disable()
            Platform.isLinux() -> gsettings("org.gnome.system.proxy", "mode", "none")
            Platform.isWindows() -> reg("ProxyEnable", "REG_DWORD", "0")
        }
        enabled = false
    }

    private fun gsettings(schema: String, key: String, value: String) = execChecked("gsettings", "set", schema, key, value)

    private fun reg(name: String, type: String, value: String) =
        execChecked("reg", "add", internetSettings, "/v", name, "/t", type, "/d", value, "/f")
}

/** Runs [command] and throws with its output unless it exits with 0. */
internal fun execChecked(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().use { it.readText() }
    // All output is read before waitFor, so a verbose command cannot stall on a full pipe; only
    // the first 500 characters go into the message.
    check(process.waitFor() == 0) { "${command.first()} failed: ${output.take(500)}" }
}
