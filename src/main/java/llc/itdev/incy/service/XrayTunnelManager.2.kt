package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.ExecutableChecker
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.XrayVersionChecker
import org.json.JSONObject

object XrayTunnelManager {
    private val configFile = File(startupSupport.xrayDir, "config.json")
    private val xrayLogFile = File(startupSupport.xrayDir, "xray.log")
    private val pidFile = File(startupSupport.xrayDir, "xray.pid")

    var serverAddress: String? = null
        private set

    var gatewayAddress: String? = null
        private set

    var extraRoutes: List<String> = emptyList()
        private set

    var tunName: String? = null
        private set

    // True once DNS has been pointed at the tunnel's DNS address.
    private var macTunnelDnsActive: Boolean = false

    private fun findPlatformBinary(): File? {
        return startupSupport.findBundledExecutable("xray.exe", "xray/xray")
    }

    private fun copyGeoAssets(geoDir: File) {
        geoDir.mkdirs()
        geoAssetInstaller.installAdjacentGeoAssets(geoDir)
    }

    suspend fun startTunnel(
        rawConfig: String,
        serverHost: String,
        routes: List<String>,
        redirectDns: Boolean,
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val timer = PhaseTimer("helper")
            if (Platform.isMac) {
                HelperInstaller.ensureInstalled().exceptionOrNull()?.let { return@withContext Result.failure(it) }
            }
            timer.mark("helper installation check")

            val workDir = File("/var/tmp/incy-xray")
            workDir.mkdirs()
            File(workDir, "geo").mkdirs()

            val config = ConfigNormalizer.normalize(rawConfig)
            val pinned = if (Platform.isMac) {
                EndpointPinner.pin(config, serverHost)
            } else {
                EndpointPinner.Pinned(config, null, false)
            }
            // Off macOS the bypass address is always null, so the host is always resolved here. If
            // the result is null, route-setup gets an empty server argument.
            val server = pinned.bypassAddress ?: resolveServerAddress(serverHost)
            serverAddress = server
            if (Platform.isMac) {
                AppLog.info(
                    "XrayHelper",
                    "Reality bootstrap: endpointPinned=${pinned.endpointPinned}, bypassResolved=${server != null}",
                )
            }
            timer.mark("server bootstrap DNS")

            val patched = patchConfig(pinned.config, workDir)
            val inbounds = JSONObject(patched).getJSONArray("inbounds")
            // first() throws when no inbound has protocol "tun". The catch below turns that into a
            // failed Result.
            val tunDnsAddress = (0 until inbounds.length()).asSequence()
                .mapNotNull { inbounds.optJSONObject(it) }
                .first { it.optString("protocol") == "tun" }
                .getJSONObject("settings")
                .getJSONObject("mapDns")
                .getString("address")
            configFile.writeText(patched)
            AppLog.flush()
            copyGeoAssets(File(workDir, "geo"))

            val binary = findPlatformBinary()
                ?: return@withContext Result.failure(Exception("xray binary not found"))
            if (!ExecutableChecker.ensureExecutable(binary)) {
                return@withContext Result.failure(Exception("Bundled xray exists but is not executable"))
            }
            XrayVersionChecker.requireCompatible(binary)

            val route = if (Platform.isMac) findPhysicalDefaultRoute() else null
            val gateway = route?.first
            val physical = route?.second
            // This check runs before the helper starts xray, so there is nothing to tear down on
            // this failure.
            if (Platform.isMac && gateway.isNullOrBlank()) {
                return@withContext Result.failure(IllegalStateException("No physical default gateway is available for TUN"))
            }
            gatewayAddress = gateway
            physicalInterface = physical
            // Routes accumulate across calls and duplicates are dropped. This method never clears
            // them.
            extraRoutes = (extraRoutes + routes).distinct()
            timer.mark("asset staging and physical route")

            val startArgs = mutableListOf(
                "start-xray-tun",
                binary.absolutePath,
                configFile.absolutePath,
                pidFile.absolutePath,
                xrayLogFile.absolutePath,
                File(workDir, "geo").absolutePath,
            )
            if (Platform.isLinux) {
                startArgs.add(NetworkConstants.TUN_DEVICE)
            }
            val helperOutput = runHelper(startArgs).getOrElse { return@withContext Result.failure(it) }

            // The helper prints interface names; pick the TUN device it created.
            val ownTun = if (Platform.isLinux) NetworkConstants.TUN_DEVICE else null
            // Blank lines and all-digit lines can't be interface names and are skipped. The first
            // line matching this platform's TUN device or a utun, tun or wwan prefix wins.
            val tun = helperOutput.lines()
                .map { it.trim() }
                .filter { line -> line.isNotEmpty() && !line.all { it.isDigit() } }
                .firstOrNull {
                    it == ownTun || it.startsWith("utun") || it.startsWith("tun") || it.startsWith("wwan")
                }
            if (tun == null) {
                // Only the last 500 characters of the log and the first 200 of stdout go into the
                // error. The log part is empty when the file doesn't exist.
                val log = xrayLogFile.takeIf { it.exists() }?.readText()?.takeLast(500) ?: ""
                return@withContext Result.failure(
                    Exception(
                        "helper start-xray-tun: no tun device reported. helper stdout: '${helperOutput.take(200)}'. log: $log",
                    ),
                )
            }
            tunName = tun
            AppLog.info("XrayHelper", "xray TUN attached to $tun (gw=$gateway phys=$physical server=$server)")
            timer.mark("TUN creation")

            if (Platform.isMac && !gateway.isNullOrBlank()) {
                val routeArgs = mutableListOf("route-setup", server ?: "", gateway, tun)
                for (excluded in excludedRoutes) {
                    routeArgs.add(excluded)
                }
                // On failure the helper is asked to stop xray again, so a running tunnel is not
                // left without routes. runCatching keeps a failed stop from hiding the route
                // error.
                val error = runHelper(routeArgs).exceptionOrNull()
                if (error != null) {
                    // Tear the tunnel down again when routing could not be set up.
                    runCatching { runHelper(listOf("stop-xray-tun", pidFile.absolutePath)) }
                    return@withContext Result.failure(error)
                }
            } else if (Platform.isLinux) {
                val routeArgs = mutableListOf("setup-routes-dns", tun, "8888", "100")
                if (redirectDns) {
                    routeArgs.add(tunDnsAddress)
                }
                val error = runHelper(routeArgs).exceptionOrNull()
                if (error != null) {
                    // Tear the tunnel down again when routing could not be set up.
                    runCatching { runHelper(listOf("stop-xray-tun", pidFile.absolutePath)) }
                    return@withContext Result.failure(error)
                }
                if (redirectDns) {
                    // On Linux DNS redirection is part of setup-routes-dns, so success there also
                    // sets this flag.
                    macTunnelDnsActive = true
                }
            }
            timer.mark("routes and Linux DNS")

            // Outside Linux a dns-set failure is only logged. The tunnel is still reported as
            // started, and the DNS flag stays false.
            if (redirectDns && !Platform.isLinux) {
                runCatching { runHelper(listOf("dns-set", tunDnsAddress)).getOrThrow() }
                    .onSuccess { macTunnelDnsActive = true }
                    .onFailure { AppLog.warn("XrayHelper", "dns-set failed: ${it.message}") }
            }
            timer.mark("macOS DNS")
            Result.success(tun)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
