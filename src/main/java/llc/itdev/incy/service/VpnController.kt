package llc.itdev.incy.service

import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.SystemProxyHandler
import llc.itdev.incy.service.VpnLog.AppLog

/**
 * Controls the VPN connection lifecycle.
 *
 * Connect flow:
 *  1. Start xray (through the helper or in-process)
 *  2. Wait for the xray SOCKS5 proxy on :10808
 *  3. Enable the system proxy, do nothing (proxy only), or wait for TUN and install routes
 */
class VpnController {
    /**
     * One connect attempt, built from the settings captured at the time of the call. Every path
     * ends in CONNECTED, ERROR or DISCONNECTED, and it writes the controller's shared state flows.
     */
    private inner class VpnConnectFlow(
        private val killSwitch: Boolean,
        private val config: VLESSConfig,
        private val allowLocal: Boolean,
        private val excludedApps: List<String>,
        private val includedApps: List<String>,
        private val progress: ProgressReporter,
        private val useHelper: Boolean,
        private val profileName: String?,
        private val useAdmin: Boolean,
        private val connectionMode: ConnectionMode,
        private val autoRoute: Boolean,
        private val tunName: String,
        private val tunAddress: String,
        private val dnsAddress: String,
        private val dnsServers: String
    ) {
        suspend fun run() {
            val isTun = connectionMode == ConnectionMode.TUN

            // Arm the kill switch firewall rules before the core is started.
            if (killSwitch) {
                val connectAddr = resolveHostSafe(config.address)
                KillSwitch.engage(
                    serverAddress = connectAddr,
                    serverPort = config.port,
                    allowLan = allowLocal,
                    excludedApps = excludedApps,
                    includedApps = includedApps,
                ).onFailure { e ->
                    val msg = "Kill switch engage failed: ${e.message}"
                    AppLog.error("VpnSvc", msg)
                    errorFlowMutable.value = msg
                    connectionStateMutable.value = ConnectionState.ERROR
                    activeConfigFlow.value = null
                    // This returns before the try, so the finally block never runs here. Nothing
                    // has been started yet, and activeConfigFlow is cleared only on this path.
                    return
                }
                AppLog.info("VpnSvc", "Kill switch engaged for ${connectAddr}:${config.port}")
            }
            progress.report("firewall preparation")
            // This does nothing unless the kill switch was requested for this attempt and is still
            // engaged.
            fun release() = releaseKillSwitch(killSwitch)
            // The stop action depends on how the core was started. The helper path calls
            // XrayTunnelManager, and the in-process path stops xrayRunner.
            suspend fun stopXray() { if (useHelper) XrayTunnelManager.prepareHelper()
            else xrayRunner.stop() }

            try {
                if (useHelper) {
                    // --- Helper path ---
                    AppLog.debug("VpnSvc", "Step 1: Starting xray via XrayHelperRuntime (single auth prompt)...")
                    val setup = XrayTunnelManager.setupTunnel(
                        configName = profileName,
                        serverAddress = config.address,
                        elevate = useAdmin,
                    )
                    if (setup.isFailure) {
                        // On a failed helper setup, emergencyCleanup runs instead of stopXray().
                        XrayTunnelManager.emergencyCleanup()
                        val error = "Failed to start xray helper: ${formatErrorMessage(setup.exceptionOrNull()?.message)}"
                        AppLog.error("VpnSvc", error)
                        errorFlowMutable.value = error
                        connectionStateMutable.value = ConnectionState.ERROR
                        return
                    }
                    AppLog.debug("VpnSvc", "Step 1: helper attached TUN ${setup.getOrNull()}")
                } else {
                    // --- In-process xray (proxy mode or direct TUN) ---
                    if (isTun && Platform.isWindows()) {
                        // On Windows in TUN mode, TUN state is cleaned up before the in-process
                        // core starts.
                        TunManager.instance.cleanup()
                    }
                    AppLog.debug("VpnSvc", "Step 1: Starting xray in-process via libincycore...")
                    val start = startXrayWithRetry(profileName, useTun = isTun)
                    if (start.isFailure) {
                        val error = formatStartFailure(start.exceptionOrNull()?.message)
                        AppLog.error("VpnSvc", error)
                        errorFlowMutable.value = error
                        connectionStateMutable.value = ConnectionState.ERROR
                        return
                    }
                }
                progress.report("core and helper startup")

                // Block until xray's SOCKS5 listener comes online.
                AppLog.debug("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
                xrayRunner.start(profileName = profileName)
                val ready = xrayRunner.waitReady()
                if (!ready) {
                    // The core is stopped before reporting, and the ERROR state makes the finally
                    // block release the kill switch.
                    stopXray()
                    val error = "Xray не ответил за 20 сек. " +
                        "Возможно, сервер использует медленный handshake (Reality / Hysteria / Tuic) " +
                        "или антивирус первый раз сканирует файлы приложения. Попробуйте ещё раз " +
                        "или выберите другой сервер."
                    AppLog.error("VpnSvc", error)
                    errorFlowMutable.value = error
                    connectionStateMutable.value = ConnectionState.ERROR
                    return
                }

                AppLog.debug("VpnSvc", "Step 2: xray ready")
                progress.report("SOCKS readiness")

                when (connectionMode) {
                    ConnectionMode.SYSTEM_PROXY -> {
                        AppLog.debug("VpnSvc", "Step 3: Enabling system proxy...")
                        SystemProxyHandler.enable(serverAddress = lastServer)
                    }

                    ConnectionMode.PROXY_ONLY -> {
                        AppLog.debug("VpnSvc", "Step 3: Proxy Only — nothing to do")
                    }

                    else -> {
                        AppLog.debug("VpnSvc", "Step 3: Waiting for TUN + installing routes (timeout 60s)...")
                        // withTimeoutOrNull gives null only on the 60 000 ms timeout, which keeps
                        // a timeout apart from a failed Result. Routes are installed only if the
                        // TUN wait succeeded, and mapCatching turns an exception from
                        // installTunRoutes into a failed Result instead of throwing.
                        val tunResult = withTimeoutOrNull(60_000L) {
                            XrayTunnelManager.waitForTunReady(config.address)
                                .onFailure { err -> AppLog.error("VpnSvc", "TUN wait failed: ${err.message}") }
                                .mapCatching {
                                    RouteInstaller()
                                        .installTunRoutes(
                                            config = config,
                                            autoRoute = autoRoute,
                                            tunInterfaceName = tunName,
                                            tunAddress = tunAddress,
                                            dns = dnsAddress,
                                            dnsServers = dnsServers,
                                        )
                                }
                        }

                        if (tunResult == null) {
                            stopXray()
                            val error = "TUN setup timed out (60s)"
                            AppLog.error("VpnSvc", error)
                            errorFlowMutable.value = error
                            connectionStateMutable.value = ConnectionState.ERROR
                            return
                        }
                        if (tunResult.isFailure) {
                            val tunError = tunResult.exceptionOrNull()
                            // The core is stopped before the failure is classified, so neither
                            // outcome leaves xray running.
                            stopXray()
                            handleTunFailure(tunError)
                            return
                        }
                        AppLog.debug("VpnSvc", "Step 3: TUN started")
                    }
                }

                progress.report("routes and system DNS")
                AppLog.info("VpnSvc", "Connected!")
                // CONNECTED is set before startTunnel(). If startTunnel() throws, the catch block
                // resets the state to ERROR, so the finally block still releases the kill switch.
                connectionStateMutable.value = ConnectionState.CONNECTED
                // This stores an epoch timestamp in milliseconds, not a count of seconds.
                elapsedSecondsFlow.value = System.currentTimeMillis()

                startTunnel()
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the coroutine really cancels. The finally block
                // still runs and releases the kill switch unless the state has already reached
                // CONNECTED.
                throw e
            } catch (e: Exception) {
                // Unexpected failure (cancellation is rethrown above).
                // Make sure we don't leave anything half-started behind.
                try { XrayTunnelManager.emergencyCleanup() } catch (_: Exception) {}
                try { xrayRunner.stop() } catch (_: Exception) {}
                try { tunManager.stop() } catch (_: Exception) {}
                try {
                    // This releases whenever the rules are engaged, even if this attempt did not
                    // request the kill switch. The finally block may then call release() as well,
                    // but that call checks isEngaged() first.
                    if (KillSwitch.isEngaged()) KillSwitch.release().getOrThrow()
                } catch (_: Exception) {}
                val error = "Connection error: ${e.message}"
                AppLog.error("VpnSvc", error)
                errorFlowMutable.value = error
                connectionStateMutable.value = ConnectionState.ERROR
            } finally {
                // Any exit that did not reach CONNECTED (error returns, exceptions,
                // cancellation) releases the kill switch rules; on success they stay up.
                if (killSwitch && connectionStateMutable.value != ConnectionState.CONNECTED) {
                    release()
                }
            }
        }

        private fun handleTunFailure(tunError: Throwable?) {
            // An elevation error ends in DISCONNECTED rather than ERROR, with the error banner
            // cleared. Because the state is not CONNECTED, the kill switch is still released.
            if (tunError is ElevationRequiredException) {
                AppLog.warn("VpnSvc", "TUN needs admin — surfacing elevation flag")
                // Clear any error banner.
                errorFlowMutable.value = null
                connectionStateMutable.value = ConnectionState.DISCONNECTED
                _elevationRequired.value = true
            } else {
                val error = "Failed to start TUN: ${tunError?.message}"
                AppLog.error("VpnSvc", error)
                errorFlowMutable.value = error
                connectionStateMutable.value = ConnectionState.ERROR
            }
        }

        /**
         * Errors are swallowed so a failed release in the finally block cannot replace the
         * exception or result already being handled.
         */
        private fun releaseKillSwitch(killSwitchEngaged: Boolean) {
            try {
                if (killSwitchEngaged && KillSwitch.isEngaged()) KillSwitch.release().getOrThrow()
            } catch (e: Exception) {}
        }
    }
}
