/*
 * Installs TUN routing and DNS per platform: Linux and macOS pass the work to the privileged
 * helper through XrayTunnelManager.runHelperCommand, and other systems run route and netsh
 * directly, which needs admin rights already. Each step throws on failure, which stops the steps
 * after it.
 */
package llc.itdev.incy.service

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.LinuxEscalator
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.execChecked

class ElevationRequiredException(message: String) : Exception(message)

/** Sends traffic into the TUN (all but the server's) and points DNS at the tunnel's servers. */
class RouteInstaller {
    suspend fun installTunRoutes(
        config: VLESSConfig,
        autoRoute: Boolean,
        tunInterfaceName: String,
        tunAddress: String,
        dns: String,
        dnsServers: String,
    ) {
        // "a, ,b" gives [a, b]; an empty or all-blank string gives [dns].
        val servers = dnsServers.split(",").map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(dns) }
        when {
            // On Linux DNS is set only together with the routes, so autoRoute false changes
            // nothing here.
            Platform.isLinux() -> if (autoRoute) {
                helper(listOf("setup-routes-dns", tunInterfaceName, "8888", "100") + servers)
            }
            Platform.isMac() -> {
                if (autoRoute) {
                    helper(listOf("route-setup", config.address, XrayTunnelManager.gatewayAddress ?: "", tunInterfaceName))
                }
                helper(listOf("dns-set") + servers)
            }
            else -> {
                if (!LinuxEscalator.isElevated()) {
                    throw ElevationRequiredException("Administrator rights are needed to route traffic into the TUN")
                }
                if (autoRoute) {
                    // The two /1 routes together cover all IPv4 and are more specific than any
                    // default route.
                    for (half in listOf("0.0.0.0", "128.0.0.0")) execChecked("route", "add", half, "mask", "128.0.0.0", tunAddress)
                }
                // Only the first server is set.
                execChecked("netsh", "interface", "ip", "set", "dns", "name=$tunInterfaceName", "static", servers.first())
            }
        }
    }

    private suspend fun helper(args: List<String>) {
        XrayTunnelManager.runHelperCommand(args).getOrThrow()
    }
}
