package llc.itdev.incy.platform

interface ProxyControl {
    fun enable(mixedPort: Int, customBypass: String)

    fun disable()
}

/** macOS: the SOCKS proxy of every enabled network service, set with networksetup. */
class ProxyController(
    private val ensureHelper: () -> Unit,
    private val isHelperInstalled: () -> Boolean,
    private val runCommand: (List<String>) -> String,
) {
    fun enable(mixedPort: Int) {
        if (!isHelperInstalled()) ensureHelper()
        for (service in services()) {
            runCommand(listOf("networksetup", "-setsocksfirewallproxy", service, "127.0.0.1", mixedPort.toString()))
            runCommand(listOf("networksetup", "-setsocksfirewallproxystate", service, "on"))
        }
    }

    fun disable() {
        for (service in services()) {
            runCommand(listOf("networksetup", "-setsocksfirewallproxystate", service, "off"))
        }
    }

    /** The first line is a legend; disabled services start with '*'. */
    private fun services(): List<String> =
        runCommand(listOf("networksetup", "-listallnetworkservices")).lines().drop(1)
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("*") }
}
