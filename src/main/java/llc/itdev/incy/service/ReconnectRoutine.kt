/*
 * Brings a VPN session back up in place. It first stops the monitor, the standalone process, the
 * xray runner and the TUN manager, then publishes the new config and a CONNECTING state through
 * VpnController's shared flows. Next it can engage the kill switch, starts xray through
 * XrayTunnelManager's helper or locally, waits for the proxy to answer, and applies the routing
 * for the chosen mode. Each failure writes a message to the error flow, sets ERROR and returns,
 * stopping only what its own start path launched. On success it sets CONNECTED and starts traffic
 * monitoring.
 */
package llc.itdev.incy.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.core.XrayConfigBuilder
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.LinuxEscalator
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.SystemProxyHandler
import llc.itdev.incy.service.VpnLog.AppLog

// Reconnect coroutine body: tears down the running session and brings it back up
// with the given config and connection mode.
internal class ReconnectRoutine(
    private val config: VLESSConfig,
    private val mode: ConnectionMode,
    private val killSwitch: Boolean,
    private val allowLan: Boolean,
    private val bypassList: List<String>,
    private val dnsServers: List<String>,
    private val configJson: String,
    private val useHelper: Boolean,
    private val autoRoute: Boolean,
    private val bypassLan: Boolean,
    private val dnsAddress: String,
    private val tunName: String,
    private val logLevel: String,
    private val userAgent: String,
) {
    /**
     * The steps run in a fixed order: teardown comes before the new state is published, and xray
     * must answer before any routing changes. Each `return` inside an onFailure block leaves
     * invoke itself, because onFailure is inline.
     */
    suspend operator fun invoke() {
        VpnController.stopMonitor()
        LinuxEscalator.stopStandalone()
        VpnController.setReconnectSuppressed(false)
        // A failure from prepareHelper is thrown here, before the try block. It therefore reaches
        // the caller without setting ERROR or an error message.
        if (XrayTunnelManager.tunName != null) {
            XrayTunnelManager.prepareHelper().getOrThrow()
        }
        VpnController.getXrayRunner().stop()
        VpnController.getTunManager().stop()
        // Waits 300 ms between stopping the old runner and TUN manager and publishing the new
        // session.
        delay(300)

        // For example, displayName "Home" with mode TUN gives the label "Home · TUN".
        AppLog.setSessionLabel("${config.displayName} · $mode")
        VpnController.getActiveConfigFlow().value = config
        VpnController.getConnectionStateMutable().value = ConnectionState.CONNECTING
        VpnController.getErrorFlowMutable().value = null

        if (killSwitch) {
            // The kill switch receives the resolved server address rather than the host name,
            // together with the port, LAN setting, bypass list and DNS servers.
            val vlessIp = VpnController.resolveHost(config.address)
            KillSwitch.engage(vlessIp, config.port, allowLan, bypassList, dnsServers).onFailure { e ->
                val msg = "Kill switch engage failed on reconnect: ${e.message}"
                AppLog.debug("VpnSvc", msg)
                VpnController.getErrorFlowMutable().value = msg
                VpnController.getConnectionStateMutable().value = ConnectionState.ERROR
                return
            }
        }

        XrayConfigBuilder.buildConfig(configJson, mode == ConnectionMode.TUN)

        try {
            // On the helper path, autoRoute is passed as fullTunnel, and there is no local start
            // through startXrayWithRetry.
            if (useHelper) {
                XrayTunnelManager.setupTunnel(config.address, NetworkConstants.TUN_ADDRESS, fullTunnel = autoRoute).onFailure { e ->
                    VpnController.getErrorFlowMutable().value =
                        "Failed to restart xray helper: ${VpnController.linuxLaunchErrorMessage(e.message)}"
                    VpnController.getConnectionStateMutable().value = ConnectionState.ERROR
                    return
                }
            } else {
                // Only Windows in TUN mode runs the TunManager cleanup before the local start.
                if (mode == ConnectionMode.TUN && Platform.isWindows()) {
                    TunManager.instance.emergencyCleanup()
                }
                val startResult = VpnController.startXrayWithRetry(
                    configJson,
                    mode == ConnectionMode.TUN
                )
                startResult.onFailure { e ->
                    val errorMsg = VpnController.xrayStartErrorMessage(e.message)
                    AppLog.debug("VpnSvc", errorMsg)
                    VpnController.getErrorFlowMutable().value = errorMsg
                    VpnController.getConnectionStateMutable().value = ConnectionState.ERROR
                    return
                }
            }

            if (!useHelper) VpnController.getXrayRunner().start(configJson)
            // Both start paths are checked through the runner's awaitProxyReady.
            val xrayStarted = VpnController.getXrayRunner().awaitProxyReady()
            // Cleanup depends on the path that started xray. The helper path stops the helper's
            // core; the local path stops the runner.
            if (!xrayStarted) {
                if (useHelper) {
                    XrayTunnelManager.emergencyCleanup()
                } else {
                    VpnController.getXrayRunner().stop()
                }
                VpnController.getErrorFlowMutable().value = "xray SOCKS5 proxy not responding on port 10808"
                VpnController.getConnectionStateMutable().value = ConnectionState.ERROR
                return
            }

            // Only TUN calls startTunnel. The two proxy modes stop the TUN manager and differ only
            // in whether the system proxy ends up enabled, with VpnController's bypass list, or
            // disabled.
            when (mode) {
                ConnectionMode.TUN -> {
                    SystemProxyHandler.disable()
                    // Give up on TUN setup after 60 s.
                    val setupResult = withTimeoutOrNull(60_000L) {
                        XrayTunnelManager.startTunnel(
                            configJson,
                            config.address,
                            emptyList(),
                            redirectDns = true,
                        )
                    }
                    // withTimeoutOrNull gives null only when the 60 s run out. A Result that fails
                    // within the time limit is handled by onFailure below.
                    if (setupResult == null) {
                        if (useHelper) {
                            XrayTunnelManager.emergencyCleanup()
                        } else {
                            VpnController.getXrayRunner().stop()
                        }
                        VpnController.getErrorFlowMutable().value = "TUN setup timed out (60s)"
                        VpnController.getConnectionStateMutable().value = ConnectionState.ERROR
                        return
                    }
                    setupResult.onFailure { e ->
                        if (useHelper) {
                            XrayTunnelManager.emergencyCleanup()
                        } else {
                            VpnController.getXrayRunner().stop()
                        }
                        VpnController.getErrorFlowMutable().value = "Failed to start TUN: ${e.message}"
                        VpnController.getConnectionStateMutable().value = ConnectionState.ERROR
                        return
                    }
                }
                ConnectionMode.SYSTEM_PROXY -> {
                    VpnController.getTunManager().stop()
                    SystemProxyHandler.enable(bypass = VpnController.getProxyBypass())
                }
                ConnectionMode.PROXY_ONLY -> {
                    VpnController.getTunManager().stop()
                    SystemProxyHandler.disable()
                }
            }

            VpnController.getConnectionStateMutable().value = ConnectionState.CONNECTED
            // Stores the connect moment in epoch milliseconds, not a count of seconds.
            VpnController.getElapsedSecondsFlow().value = System.currentTimeMillis()
            VpnController.startTrafficMonitor()

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception thrown inside the try, for example by the helper setup,
            // startTunnel or SystemProxyHandler, ends here with ERROR. No cleanup of xray or the
            // tunnel is done on this path.
            VpnController.getErrorFlowMutable().value = "Reconnection error: ${e.message}"
            VpnController.getConnectionStateMutable().value = ConnectionState.ERROR
        }
    }
}
