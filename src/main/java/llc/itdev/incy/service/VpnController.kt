/*
 * Manages the VPN connection lifecycle as one process-wide object and publishes its state as
 * read-only StateFlows for the UI. connect, reconnect and disconnect first check the current state
 * under the object lock and set a transitional state. They then hand the suspending work to
 * runGuarded, which runs it through TransitionGuard on an IO coroutine scope. A connect attempt is
 * carried out by VpnConnectFlow, which optionally arms the kill switch, starts xray through the
 * helper or in-process, waits for the SOCKS listener, applies the mode-specific step (system proxy
 * or TUN routes), and only then sets CONNECTED and starts the per-second traffic monitor. shutdown
 * is a separate blocking teardown that does not go through the transition guard.
 */
package llc.itdev.incy.service

import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.core.XrayConfigBuilder
import llc.itdev.incy.core.XrayConfigParser
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.ExecutableChecker
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.KillSwitchRecovery
import llc.itdev.incy.platform.LinuxEscalator
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.platform.SystemProxyHandler
import llc.itdev.incy.service.VpnLog.AppLog

object VpnController {

    /**
     * Written both from callers' threads and from IO coroutines; observers only see the read-only
     * connectionState view.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Only the traffic monitor updates this, via copy(), so fields other than the two byte
     * counters keep their previous values.
     */
    private val _trafficStats = MutableStateFlow(TrafficStats())
    val trafficStats: StateFlow<TrafficStats> = _trafficStats.asStateFlow()

    /**
     * Set when connect passes its checks, cleared on most failure paths and on disconnect;
     * onNetworkChange compares it before and after the debounce to detect a server change.
     */
    private val _activeConfig = MutableStateFlow<VLESSConfig?>(null)
    val activeConfig: StateFlow<VLESSConfig?> = _activeConfig.asStateFlow()

    /**
     * Null when no session is running; the monitors write whole seconds since the monitor started.
     */
    private val _elapsedSeconds = MutableStateFlow<Long?>(null)
    val elapsedSeconds: StateFlow<Long?> = _elapsedSeconds.asStateFlow()

    /**
     * Null means no error banner; every new connect attempt resets it to null.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Raised when TUN needs admin rights and left true until clearElevationRequired is called, so
     * the UI can keep showing the prompt across state changes.
     */
    private val _elevationRequired = MutableStateFlow(false)

    val elevationRequired: StateFlow<Boolean> = _elevationRequired.asStateFlow()

    fun clearElevationRequired() {
        _elevationRequired.value = false
    }

    /**
     * Used for the in-process xray path: start, readiness wait, stop and cleanup.
     */
    private val xrayRunner = HelperWatcher()
    /**
     * Chosen once, when the object is initialised, from the running platform; Windows gets the
     * base TunManager class.
     */
    private val tunManager: TunManager = when {
        Platform.isMac() -> MacTunManager()

        Platform.isWindows() -> TunManager()
        else -> LinuxTunManager()
    }

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the monitor or other
     * transitions.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Runs every transition launched by runGuarded; connect and reconnect return early while its
     * isBusy is true.
     */
    private val transitionGuard = TransitionGuard(scope)

    /**
     * The per-second monitor job; replaced by the start*Monitor methods and cancelled and cleared
     * by stopMonitor.
     */
    private var connectJob: Job? = null
    private var sessionManager: SessionManager? = null

    /**
     * Launches debounced retries for network changes; each transition cancels it first, so a retry
     * scheduled for an earlier session cannot fire into a new one.
     */
    private val connectionWorker = DebouncedLauncher(scope)

    @Volatile
    private var pendingRetry: (() -> Unit)? = null

    /**
     * Inbound tags parsed from the active xray JSON; both traffic readers filter their counters by
     * them.
     */
    private var inboundTags: Set<String> = emptySet()
    private var connectionMode: ConnectionMode = ConnectionMode.TUN

    /**
     * While true, onNetworkChange schedules nothing; shutdownAllEngines clears it.
     */
    @Volatile
    private var reconnectSuppressed: Boolean = false

    /**
     * Only stored and returned here, through getConnectivityProbe and setConnectivityProbe.
     */
    @Volatile
    private var connectivityProbe: (suspend (String, List<ServerProbe.Entry>) -> Map<String, String>)? = null

    /**
     * Server address from the last accepted connect or reconnect; VpnConnectFlow passes it to
     * SystemProxyHandler.enable, and getProxyBypass returns it.
     */
    private var lastServer: String = ""

    /**
     * Idempotent: only the first manager is kept and later calls are ignored. Until it has been
     * called, every sessionManager call below is skipped through the ?. operator.
     */
    fun initialize(manager: PreferencesManager) {
        if (sessionManager == null) {
            sessionManager = SessionManager(manager)
        }
    }

    /**
     * On macOS in TUN mode, re-runs the pending retry for the active
     * session while the xray helper is running.
     */
    fun onNetworkChange() {
        if (Platform.isMac() && connectionMode == ConnectionMode.TUN && !reconnectSuppressed &&
            _connectionState.value == ConnectionState.CONNECTED
        ) {
            // The helper counts as running when its log file exists; readTrafficBytes uses the
            // same test.
            if (XrayTunnelManager.xrayLogFile().exists()) {
                // The config is captured now, and the debounced block reruns the retry only if the
                // active config is still the same object. A disconnect or server switch during the
                // debounce window therefore drops the retry.
                val config = _activeConfig.value
                val retry = pendingRetry ?: return
                connectionWorker.scheduleDebounced {
                    // The retry runs on the Main dispatcher; connect and reconnect still take the
                    // object lock themselves.
                    withContext(Dispatchers.Main) {
                        if (_activeConfig.value == config) retry()
                    }
                }
            }
        }
    }

    fun getConnectivityProbe(): (suspend (String, List<ServerProbe.Entry>) -> Map<String, String>)? {
        return connectivityProbe;
    }

    fun setConnectivityProbe(probe: (suspend (String, List<ServerProbe.Entry>) -> Map<String, String>)?): Unit {
        connectivityProbe = probe;
    }

    /**
     * These give other code in the module direct read and write access to the internal state
     * flows, bypassing the transition checks in connect and reconnect.
     */
    internal fun getXrayRunner() = xrayRunner
    internal fun getTunManager() = tunManager
    internal fun getActiveConfigFlow() = _activeConfig
    internal fun getConnectionStateMutable() = _connectionState
    internal fun getErrorFlowMutable() = _errorMessage
    internal fun getElapsedSecondsFlow() = _elapsedSeconds
    internal fun getProxyBypass() = lastServer
    internal fun setReconnectSuppressed(value: Boolean) { reconnectSuppressed = value }

    /**
     * ERROR, CONNECTED and DISCONNECTED do not count as transitioning.
     */
    fun isTransitioning(): Boolean {
        val s = _connectionState.value;
        return s == ConnectionState.CONNECTING ||
                s == ConnectionState.DISCONNECTING ||
                s == ConnectionState.RECONNECTING;
    }

    /**
     * Only marks the UI state and cancels any pending debounced retry; nothing is started here.
     * Because connect rejects only DISCONNECTING and RECONNECTING, the CONNECTING state set here
     * does not block a following connect.
     */
    fun beginConnect(): Unit {
        connectionWorker.cancel()
        _connectionState.value = ConnectionState.CONNECTING
        _errorMessage.value = null
    }

    /**
     * The message is set before the state, so an observer reacting to ERROR already finds the
     * text.
     */
    fun reportError(message: String): Unit {
        _errorMessage.value = message
        _connectionState.value = ConnectionState.ERROR
    }

    /**
     * Returns as soon as the attempt is launched; success or failure shows up later through
     * connectionState and errorMessage.
     */
    @Synchronized
    fun connect(
        config: VLESSConfig,
        xrayConfig: String?,
        connectionMode: ConnectionMode,
        allowLocalNetwork: Boolean,
        incyPath: String,
        incyCorePath: String?,
        xrayVersion: String?,
        xrayPath: String,
        autoStart: Boolean,
        killSwitch: Boolean,
        tunDns: List<String>,
        serverDomains: List<String>,
        serverAddress: String,
        noKillSwitchWarningShown: Boolean,
    ) {
        // A busy guard ignores the call silently, and lastServer is not touched in that case.
        if (transitionGuard.isBusy) return
        lastServer = serverAddress
        // CONNECTING is not rejected here, so a connect that follows beginConnect still goes
        // ahead.
        if (_connectionState.value == ConnectionState.DISCONNECTING ||
            _connectionState.value == ConnectionState.RECONNECTING
        ) {
            AppLog.warn("VpnSvc", "connect() skipped — already transitioning (${_connectionState.value})")
            return
        }
        AppLog.setSessionLabel("${config.displayName} · $connectionMode")
        AppLog.info("VpnSvc", "connect() server=${config.displayName}, mode=$connectionMode")

        // Fail fast if TUN is chosen but the JVM lacks elevation on Windows;
        // the other modes are not gated.
        if (connectionMode == ConnectionMode.TUN &&
            Platform.isWindows() &&
            !LinuxEscalator.isElevated()
        ) {
            AppLog.warn(
                "VpnSvc",
                "TUN mode requested but Windows JVM isn't elevated — " +
                    "surfacing elevation flag"
            )
            // DISCONNECTED rather than ERROR, with no message, so the UI shows the elevation
            // prompt instead of an error; activeConfig has not been set yet on this path.
            _errorMessage.value = null
            _connectionState.value = ConnectionState.DISCONNECTED
            _elevationRequired.value = true
            return
        }

        _activeConfig.value = config
        _connectionState.value = ConnectionState.CONNECTING;
        _errorMessage.value = null
        this.connectionMode = connectionMode
        // Drops any debounced retry from the previous session before the new attempt starts.
        connectionWorker.cancel()

        // AmneziaWG, SSTP and OpenConnect run outside the xray pipeline and
        // are only supported on Linux.
        val protocol = config.protocol
        // These protocols skip the xray pipeline completely. pendingRetry is not replaced on this
        // path, and only the uptime monitor runs, so no traffic counters are collected.
        if (protocol == ProxyProtocol.AMNEZIAWG || protocol == ProxyProtocol.SSTP || protocol == ProxyProtocol.OPENCONNECT) {
            if (!Platform.isLinux()) {
                val msg = "${config.protocol.displayName} поддерживается только на Linux"
                AppLog.warn("VpnSvc", msg)
                _errorMessage.value = msg
                _connectionState.value = ConnectionState.ERROR
                _activeConfig.value = null
                return;
            }
            // false: leaving this transition does not ask the guard to release the kill switch.
            runGuarded(false) {
                // On a launch failure, the message is passed through linuxLaunchErrorMessage, so
                // spawn and permission errors become the escalator hint.
                val failure = LinuxEscalator.startStandalone(config).exceptionOrNull()
                if (failure != null) {
                    _errorMessage.value = linuxLaunchErrorMessage(failure.message)
                    _connectionState.value = ConnectionState.ERROR
                    _activeConfig.value = null
                    return@runGuarded
                }
                // CONNECTED is set before the monitor starts, so runGuarded's finally block sees
                // CONNECTED and leaves the uptime job running.
                _connectionState.value = ConnectionState.CONNECTED
                startUptimeMonitor()
            };
            return;
        }

        // Receives a progress report at each stage of VpnConnectFlow.
        val connectTimer = ConnectFlow("connect")
        val configJson: String
        try {
            // An explicit xrayConfig takes precedence over building one from config. A build or
            // parse exception becomes an ERROR with its message, and the active config is cleared.
            configJson = xrayConfig ?: XrayConfigBuilder.build(config)
            inboundTags = XrayConfigParser.inboundTags(configJson, connectionMode == ConnectionMode.TUN)
        } catch (e: Exception) {
            _errorMessage.value = e.message ?: "Invalid Xray configuration"
            _connectionState.value = ConnectionState.ERROR
            _activeConfig.value = null
            return;
        }

        // The closure captures the resolved configJson rather than the raw xrayConfig argument, so
        // a retry does not rebuild the JSON.
        pendingRetry = {
            connectRetry(
                config, configJson, connectionMode, allowLocalNetwork, incyPath, incyCorePath, xrayVersion,
                xrayPath, autoStart, killSwitch, tunDns, serverDomains, serverAddress, noKillSwitchWarningShown,
            )
        }
        // The kill switch and the helper are used only for TUN on macOS or Linux. Example: TUN on
        // Windows gives killSwitchApplied = false, so the user's killSwitch flag is ignored and
        // xray runs in-process.
        val killSwitchApplied = connectionMode == ConnectionMode.TUN && (Platform.isMac() || Platform.isLinux())

        runGuarded(false) {
            // The app include and exclude lists are always empty here. buildConfig is applied to
            // the resolved JSON with the TUN flag before the flow receives it.
            VpnConnectFlow(
                killSwitch = killSwitch && killSwitchApplied,
                config = config,
                allowLocal = allowLocalNetwork,
                excludedApps = emptyList(),
                includedApps = emptyList(),
                progress = connectTimer,
                useHelper = killSwitchApplied,
                configJson = XrayConfigBuilder.buildConfig(configJson, connectionMode == ConnectionMode.TUN),
                useAdmin = false,
                connectionMode = connectionMode,
                autoRoute = true,
                tunName = NetworkConstants.TUN_DEVICE,
                tunAddress = NetworkConstants.TUN_ADDRESS,
                dnsAddress = NetworkConstants.TUN_DNS,
                dnsServers = tunDns.joinToString(","),
            ).run()
        }
    }

    @Synchronized
    fun disconnect(): Unit {
        // A second call during teardown is ignored. Unlike connect, this is not gated on
        // transitionGuard.isBusy, so it can be launched while a connect transition is still
        // running.
        if (_connectionState.value == ConnectionState.DISCONNECTING) {
            return
        }
        connectionWorker.cancel()
        // Clearing the retry first means a network change during teardown cannot bring the tunnel
        // back.
        pendingRetry = null
        _connectionState.value = ConnectionState.DISCONNECTING;

        // true asks the guard to release the kill switch when the transition ends.
        runGuarded(releaseKillSwitch = true) {
            shutdownAllEngines()
            _activeConfig.value = null
            _elapsedSeconds.value = null
            // An ERROR set by a failed cleanupStep is kept so its message stays visible; otherwise
            // the state ends as DISCONNECTED.
            if (_connectionState.value != ConnectionState.ERROR) {
                _connectionState.value = ConnectionState.DISCONNECTED
            }
        }
    }

    /**
     * Shared transition launch for connect/disconnect/reconnect.
     *
     * Rethrows cancellation, records a user-visible ERROR for other
     * exceptions, and runs a cancellation-proof cleanup block if the
     * transition did not finish in CONNECTED.
     */
    private fun runGuarded(
        releaseKillSwitch: Boolean,
        block: suspend () -> Unit,
    ) {
        // Rethrowing cancellation lets the guard see the job as cancelled rather than failed.
        transitionGuard.run(releaseKillSwitch) {
            try {
                block()
            } catch (e: CancellationException) {
                // Coroutine cancellation is control flow, not an error.
                throw e
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Connection operation failed"
                _connectionState.value = ConnectionState.ERROR
            } finally {
                // A successful connect ends in CONNECTED and keeps its monitor. Any cancelled,
                // failed or disconnected transition stops the monitor and resets the session.
                if (!coroutineContext.isActive || _connectionState.value != ConnectionState.CONNECTED) {
                    // NonCancellable lets cancelAndJoin inside stopMonitor finish even
                    // though this coroutine may already be cancelled.
                    withContext(NonCancellable) {
                        stopMonitor()
                    }
                }
            }
        }
    }

    /**
     * Blocking teardown for app shutdown. Does not go through runGuarded;
     * every engine is torn down directly and each step is independent.
     */
    @Synchronized
    fun shutdown(): Unit {
        // Blocks the calling thread until the monitor job has finished.
        runBlocking {
            stopMonitor()
        }
        connectJob?.cancel()
        sessionManager?.reset()
        connectionWorker.cancel()
        pendingRetry = null

        // cleanupStep already catches each step's Exception; this outer guard covers anything
        // thrown around it. The steps after it repeat the same teardown directly, each in its own
        // guard.
        try {
            runBlocking {
                shutdownAllEngines()
            }
        } catch (_: Exception) {
        }
        // Tear down proxy, routes and helpers explicitly as well, each in
        // its own guard so one failure does not skip the rest.
        try {
            SystemProxyHandler.disable()
        } catch (_: Exception) {
        }
        try {
            runBlocking {
                tunManager.stop()
            }
        } catch (_: Exception) {
        }
        try {
            TunManager.instance.emergencyCleanup()
        } catch (_: Exception) {
        }
        try {
            XrayTunnelManager.emergencyCleanup()
        } catch (_: Exception) {
        }
        try {
            xrayRunner.cleanup()
        } catch (_: Exception) {
        }
        try {
            if (KillSwitch.isEngaged()) {
                KillSwitch.release().getOrThrow()
            }
        } catch (_: Exception) {
        }
        // Set unconditionally, overwriting any ERROR that a cleanupStep set during
        // shutdownAllEngines.
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * The failure is logged and also returned to the caller unchanged.
     */
    fun resetKillSwitch(): Result<Unit> {
        return KillSwitchRecovery.reset(KillSwitch).onFailure { e ->
            AppLog.error("VpnSvc", "resetKillSwitch failed: ${e.message}")
        }
    }

    /**
     * Calls [HelperWatcher.start]; on Windows, when elevation is needed,
     * retries up to three more times on transient wintun adapter errors
     * (see [isTransientWintunError]), waiting 750, 1500 and 2250 ms.
     *
     * Other start failures are returned immediately.
     */
    internal suspend fun startXrayWithRetry(configJson: String, needsElevation: Boolean): Result<Unit> {
        val firstAttempt = xrayRunner.start(configJson)

        // Retries happen only on Windows when needsElevation is true; VpnConnectFlow passes isTun
        // for that flag.
        if (firstAttempt.isSuccess || !Platform.isWindows() || !needsElevation) {
            return firstAttempt
        }

        return retryStartOnTransient(configJson, firstAttempt)
    }

    private suspend fun retryStartOnTransient(
        configJson: String,
        firstAttempt: Result<Unit>,
    ): Result<Unit> {
        // Each pass looks at the previous failure and stops at the first message that is not
        // transient. Backoff grows as 750 × attempt: 750, 1500 and 2250 ms, for at most four
        // starts in total.
        var lastResult = firstAttempt
        repeat(3) {
            val attempt = it + 1
            // A failure without a message becomes an empty string, which matches no pattern and is
            // returned at once.
            val msg = lastResult.exceptionOrNull()?.message ?: ""
            if (!isTransientWintunError(msg)) {
                return lastResult
            }
            val backoffMs = 750L * attempt
            AppLog.warn(
                "VpnSvc",
                "xray start failed with transient wintun error " +
                    "(attempt $attempt/3), re-sweeping and retrying " +
                    "in ${backoffMs}ms: $msg"
            )
            // Errors from cleanup are swallowed so the retry still goes ahead. The adapter sweep
            // on the next line is not guarded, so its exception leaves this method.
            try {
                xrayRunner.cleanup()
            } catch (_: Throwable) {
            }
            TunManager.instance.emergencyCleanup()
            delay(backoffMs)
            lastResult = xrayRunner.start(configJson)
            if (lastResult.isSuccess) {
                AppLog.info("VpnSvc", "xray started on retry attempt $attempt")
                return lastResult
            }
        }
        // After the third retry, the last result is returned even if it is still transient.
        return lastResult
    }

    /**
     * Wintun-related start errors worth waiting for and retrying.
     * Matching is substring-based and case-insensitive.
     */
    private fun isTransientWintunError(msg: String): Boolean = msg.contains("device is not ready", ignoreCase = true) ||
        msg.contains("ERROR_NOT_READY", ignoreCase = true) ||
        msg.contains("failed to start proxy", ignoreCase = true) ||
        msg.contains("failed to create adapter", ignoreCase = true) ||
        msg.contains("device is busy", ignoreCase = true) ||
        msg.contains("being used by another process", ignoreCase = true)

    // ── Kill Switch helpers ────────────────────────────────────────────

    /**
     * Resolve [host] to a literal IP for the kill switch. IPv4 literals and
     * anything containing ':' pass through; hostnames are resolved via
     * InetAddress.getByName. Returns null for blank input or on failure.
     */
    internal fun resolveHost(host: String): String? {
        // Blank input returns null, and KillSwitch.engage then receives a null server address.
        if (host.isBlank()) return null
        if (host.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) ||
            host.contains(":")
        ) {
            return host
        }
        // getByName may do a blocking DNS lookup; only its first address is used.
        return try {
            InetAddress
                .getByName(host)
                .hostAddress
        } catch (e: Exception) {
            AppLog.warn("VpnSvc", "Could not resolve $host for kill switch: ${e.message}")
            null
        }
    }

    // ── Error messages ─────────────────────────────────────────────────

    internal fun linuxLaunchErrorMessage(message: String?): String {
        // On Linux, spawn and permission failures such as "Cannot run program x: error=13" are
        // replaced by LinuxEscalator.noEscalatorMessage(). On other platforms, or for other texts,
        // the raw message is returned, with "unknown error" used for null.
        val msg = message ?: "unknown error"
        if (Platform.isLinux() && (
                msg.contains("posix_spawn", ignoreCase = true) ||
                    msg.contains("Cannot run program", ignoreCase = true) ||
                    msg.contains("error=13") ||
                    msg.contains("error: 13")
                )
        ) {
            return LinuxEscalator.noEscalatorMessage()
        }
        return msg
    }

    internal fun xrayStartErrorMessage(message: String?): String {
        val msg = message ?: "unknown error"
        // On Windows, transient adapter errors get a localized help text with the raw message
        // appended after it; everything else becomes "Failed to start xray: msg".
        if (Platform.isWindows() && isTransientWintunError(msg)) {
            return "Не удалось создать TUN-адаптер (wintun). Обычно помогает: закрыть другие VPN-клиенты " +
                "(WireGuard, OpenVPN, Hiddify и т.п.), запустить INCY от имени администратора или " +
                "перезагрузить компьютер, если адаптер завис после сбоя.\n\nДетали: " + msg
        }
        return "Failed to start xray: $msg"
    }

    // ── Reconnect ──────────────────────────────────────────────────────

    @Synchronized
    fun reconnect(
        config: VLESSConfig,
        configJson: String,
        connectionMode: ConnectionMode,
        allowLocalNetwork: Boolean,
        incyPath: String,
        incyCorePath: String?,
        xrayVersion: String?,
        xrayPath: String,
        autoStart: Boolean,
        killSwitch: Boolean,
        tunDns: List<String>,
        serverDomains: List<String>,
        serverAddress: String,
        noKillSwitchWarningShown: Boolean,
    ) {
        // Reconnect acts only from a stable CONNECTED state with no running transition; every
        // other case returns silently.
        if (isTransitioning()) {
            return
        }
        if (_connectionState.value != ConnectionState.CONNECTED) {
            return
        }
        if (transitionGuard.isBusy) return
        lastServer = serverAddress

        // Updated before the transition so onNetworkChange sees the new mode at once.
        this@VpnController.connectionMode = connectionMode

        connectionWorker.cancel()
        // Replaces the retry closure so that later network changes repeat this reconnect with the
        // same arguments.
        pendingRetry = {
            reconnectRestart(
                config, configJson, connectionMode, allowLocalNetwork, incyPath, incyCorePath, xrayVersion,
                xrayPath, autoStart, killSwitch, tunDns, serverDomains, serverAddress, noKillSwitchWarningShown,
            )
        }
        _connectionState.value = ConnectionState.RECONNECTING;
        // The same gating as in connect: the kill switch and helper apply only to TUN on macOS or
        // Linux.
        val killSwitchApplied = connectionMode == ConnectionMode.TUN && (Platform.isMac() || Platform.isLinux())

        runGuarded(false) {
            // The routine is built with its arguments and then invoked; the connectTimer and
            // explicit TUN address used by connect are not passed here.
            ReconnectRoutine(
                config = config,
                mode = connectionMode,
                killSwitch = killSwitch && killSwitchApplied,
                allowLan = allowLocalNetwork,
                bypassList = serverDomains,
                dnsServers = tunDns,
                configJson = XrayConfigBuilder.buildConfig(configJson, connectionMode == ConnectionMode.TUN),
                useHelper = killSwitchApplied,
                autoRoute = true,
                bypassLan = allowLocalNetwork,
                dnsAddress = NetworkConstants.TUN_DNS,
                tunName = NetworkConstants.TUN_DEVICE,
                logLevel = "warning",
                userAgent = config.address,
            )()
        }
    }

    /** Cancels the monitor job first, then resets the session manager. */
    internal suspend fun stopMonitor(): Unit {
        // cancelAndJoin waits until the loop has really ended, so it cannot write elapsed time or
        // counters after the session reset that follows.
        connectJob?.cancelAndJoin()
        connectJob = null
        sessionManager?.reset()
    }

    /**
     * Stops any previous monitor first, so at most one job is left in connectJob, then starts a
     * session for the active config id (null if it has been cleared).
     */
    internal suspend fun startTrafficMonitor() {
        stopMonitor()
        sessionManager?.start(_activeConfig.value?.id)
        connectJob = scope.launch {
            val startedAt = System.currentTimeMillis()
            while (isActive) {
                // Example: 2500 ms after start this writes 2. A null reading leaves the previous
                // counters in place.
                _elapsedSeconds.value = (System.currentTimeMillis() - startedAt) / 1000
                val bytes = readTrafficBytes()
                if (bytes != null) {
                    _trafficStats.value = _trafficStats.value.copy(
                        uploadBytes = bytes.first,
                        downloadBytes = bytes.second,
                    )
                }
                delay(1000)
            }
        }
    }

    /**
     * Uptime only; the standalone protocols in connect use this because they have no xray traffic
     * counters.
     */
    private suspend fun startUptimeMonitor() {
        stopMonitor()
        sessionManager?.start(_activeConfig.value?.id)
        connectJob = scope.launch {
            val startedAt = System.currentTimeMillis()
            while (isActive) {
                _elapsedSeconds.value = (System.currentTimeMillis() - startedAt) / 1000
                delay(1000)
            }
        }
    }

    /**
     * Traffic counters: from the in-process core when the xray helper isn't
     * running, otherwise from the helper's stats API via the CLI.
     */
    private fun readTrafficBytes(): Pair<Long, Long>? {
        // Without the helper's log file, counters come from the in-process core, filtered by
        // inboundTags.
        if (!XrayTunnelManager.xrayLogFile().exists()) {
            return IncyCore.xrayTrafficBytes(inboundTags);
        }
        return try {
            // Returns null when no executable is found or it cannot be made executable.
            val incyExe = ExecutableChecker.find()?.takeIf { ExecutableChecker.ensureExecutable(it) }
                ?: return null;
            val builder = ProcessBuilder(
                incyExe.absolutePath, "api", "statsquery", "--server=127.0.0.1:${NetworkConstants.API_PORT}", "-pattern", "",
            )
            // stderr is merged into stdout and read on another thread, so a full output pipe
            // cannot stall waitFor.
            builder.redirectErrorStream(true)
            builder.environment()["XRAY_LOCATION_ASSET"] = PlatformPaths.getGeoAssetsPath()
            val process = builder.start()
            val output = CompletableFuture.supplyAsync {
                process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            }
            // The process gets 3 s to exit before it is killed, and then the reader gets up to 1 s
            // more.
            if (!process.waitFor(3L, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            val text = try {
                output.get(1L, TimeUnit.SECONDS)
            } catch (e: Exception) {
                return null
            }
            // A non-zero exit, a timeout or any exception gives null, and the monitor keeps the
            // last counters it had.
            if (process.exitValue() != 0) {
                return null
            }
            XrayConfigParser.parseTrafficStats(text, inboundTags)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Logs the failure and records it as ERROR with the step name, but does not rethrow, so later
     * teardown steps still run.
     */
    private suspend fun cleanupStep(
        name: String,
        block: suspend () -> Unit,
    ) {
        try {
            block()
        } catch (e: Exception) {
            AppLog.error("VpnSvc", "$name cleanup failed: ${e.message}")
            _errorMessage.value = "$name: ${e.message}"
            _connectionState.value = ConnectionState.ERROR
        }
    }

    /**
     * Steps run in a fixed order: monitor, standalone engine, system proxy, TUN, helper,
     * in-process xray. The kill switch is released last, after every engine has been stopped.
     */
    private suspend fun shutdownAllEngines() {
        cleanupStep("Statistics") {
            stopMonitor()
        }
        cleanupStep("Standalone engine") {
            LinuxEscalator.stopStandalone()
        }
        // Cleared whatever the earlier steps did, so the next session again reacts to network
        // changes.
        reconnectSuppressed = false
        cleanupStep("System proxy") {
            SystemProxyHandler.disable()
        }
        cleanupStep("TUN") {
            tunManager.stop()
        }
        cleanupStep("Xray helper") {
            XrayTunnelManager.emergencyCleanup()
        }
        cleanupStep("Xray") {
            xrayRunner.cleanup()
        }
        cleanupStep("Kill switch") {
            if (KillSwitch.isEngaged()) {
                KillSwitch.release().getOrThrow()
            }
        }
    }

/**
 * Delegates to reconnect with the same arguments. reconnect acts only from CONNECTED, so a retry
 * fired while another state is active does nothing.
 */
private fun connectRetry(
    config: VLESSConfig,
    configJson: String,
    connectionMode: ConnectionMode,
    allowLocalNetwork: Boolean,
    incyPath: String,
    incyCorePath: String?,
    xrayVersion: String?,
    xrayPath: String,
    autoStart: Boolean,
    killSwitch: Boolean,
    tunDns: List<String>,
    serverDomains: List<String>,
    serverAddress: String,
    noKillSwitchWarningShown: Boolean,
): Unit = reconnect(
    config, configJson, connectionMode, allowLocalNetwork, incyPath, incyCorePath, xrayVersion,
    xrayPath, autoStart, killSwitch, tunDns, serverDomains, serverAddress, noKillSwitchWarningShown,
)

/**
 * Delegates to reconnect with the same arguments; this is the closure stored by reconnect itself.
 */
private fun reconnectRestart(
    config: VLESSConfig,
    configJson: String,
    connectionMode: ConnectionMode,
    allowLocalNetwork: Boolean,
    incyPath: String,
    incyCorePath: String?,
    xrayVersion: String?,
    xrayPath: String,
    autoStart: Boolean,
    killSwitch: Boolean,
    tunDns: List<String>,
    serverDomains: List<String>,
    serverAddress: String,
    noKillSwitchWarningShown: Boolean,
): Unit = reconnect(
    config, configJson, connectionMode, allowLocalNetwork, incyPath, incyCorePath, xrayVersion,
    xrayPath, autoStart, killSwitch, tunDns, serverDomains, serverAddress, noKillSwitchWarningShown,
)

    /**
     * Carries out one connect attempt. Each failure path records its message, sets ERROR (or
     * DISCONNECTED for elevation) and returns. The finally block then releases the kill switch
     * unless the state reached CONNECTED.
     */
    private class VpnConnectFlow(
        private val killSwitch: Boolean,
        private val config: VLESSConfig,
        private val allowLocal: Boolean,
        private val excludedApps: List<String>,
        private val includedApps: List<String>,
        private val progress: ProgressReporter,
        private val useHelper: Boolean,
        private val configJson: String,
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
                // A host that cannot be resolved gives null, and the switch is engaged with no
                // server address.
                val connectAddr = resolveHost(config.address)
                KillSwitch.engage(
                    serverAddress = connectAddr,
                    serverPort = config.port,
                    allowLan = allowLocal,
                    excludedApps = excludedApps,
                    includedApps = includedApps,
                ).onFailure { e ->
                    val msg = "Kill switch engage failed: ${e.message}"
                    AppLog.error("VpnSvc", msg)
                    _errorMessage.value = msg
                    _connectionState.value = ConnectionState.ERROR
                    _activeConfig.value = null
                    // This returns before the try, so the finally block never runs here. Nothing
                    // has been started yet, and _activeConfig is cleared only on this path.
                    return
                }
                AppLog.info("VpnSvc", "Kill switch engaged for ${connectAddr}:${config.port}")
            }
            progress.report("firewall preparation")
            // release touches the firewall only if this flow armed it; stopXray stops whichever
            // xray path was used.
            fun release() = releaseKillSwitch(killSwitch)
            suspend fun stopXray() { if (useHelper) XrayTunnelManager.emergencyCleanup()
            else xrayRunner.stop() }

            try {
                // The helper starts xray and attaches the TUN device in one step. On failure it is
                // swept before the error is reported.
                if (useHelper) {
                    // --- Helper path ---
                    AppLog.debug("VpnSvc", "Step 1: Starting xray via XrayHelperRuntime (single auth prompt)...")
                    val setup = XrayTunnelManager.setupTunnel(
                        serverAddr = config.address,
                        tunAddr = tunAddress,
                        fullTunnel = autoRoute,
                    )
                    if (setup.isFailure) {
                        XrayTunnelManager.emergencyCleanup()
                        val error = "Failed to start xray helper: ${linuxLaunchErrorMessage(setup.exceptionOrNull()?.message)}"
                        AppLog.error("VpnSvc", error)
                        _errorMessage.value = error
                        _connectionState.value = ConnectionState.ERROR
                        return
                    }
                    AppLog.debug("VpnSvc", "Step 1: helper attached TUN ${setup.getOrNull()}")
                } else {
                    // --- In-process xray (proxy mode or direct TUN) ---
                    if (isTun && Platform.isWindows()) {
                        TunManager.instance.emergencyCleanup()
                    }
                    AppLog.debug("VpnSvc", "Step 1: Starting xray in-process via libincycore...")
                    val start = startXrayWithRetry(configJson, isTun)
                    if (start.isFailure) {
                        val error = xrayStartErrorMessage(start.exceptionOrNull()?.message)
                        AppLog.error("VpnSvc", error)
                        _errorMessage.value = error
                        _connectionState.value = ConnectionState.ERROR
                        return
                    }
                }
                progress.report("core and helper startup")

                // Block until xray's SOCKS5 listener comes online.
                AppLog.debug("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
                if (!useHelper) xrayRunner.start(configJson = configJson)
                // false means the proxy did not come up within the runner's wait; xray is stopped
                // and a localized timeout hint is shown.
                val ready = xrayRunner.awaitProxyReady()
                if (!ready) {
                    stopXray()
                    val error = "Xray не ответил за 20 сек. " +
                        "Возможно, сервер использует медленный handshake (Reality / Hysteria / Tuic) " +
                        "или антивирус первый раз сканирует файлы приложения. Попробуйте ещё раз " +
                        "или выберите другой сервер."
                    AppLog.error("VpnSvc", error)
                    _errorMessage.value = error
                    _connectionState.value = ConnectionState.ERROR
                    return
                }

                AppLog.debug("VpnSvc", "Step 2: xray ready")
                progress.report("SOCKS readiness")

                when (connectionMode) {
                    ConnectionMode.SYSTEM_PROXY -> {
                        AppLog.debug("VpnSvc", "Step 3: Enabling system proxy...")
                        // The address recorded in lastServer by the last connect or reconnect is
                        // passed here.
                        SystemProxyHandler.enable(serverAddress = lastServer)
                    }

                    ConnectionMode.PROXY_ONLY -> {
                        AppLog.debug("VpnSvc", "Step 3: Proxy Only — nothing to do")
                    }

                    else -> {
                        AppLog.debug("VpnSvc", "Step 3: Waiting for TUN + installing routes (timeout 60s)...")
                        // Both waiting for TUN and installing routes must finish within 60 s.
                        // mapCatching turns an exception from installTunRoutes into a failed
                        // Result, and a timeout gives null.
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

                        // null here can only mean the 60 s timeout fired.
                        if (tunResult == null) {
                            stopXray()
                            val error = "TUN setup timed out (60s)"
                            AppLog.error("VpnSvc", error)
                            _errorMessage.value = error
                            _connectionState.value = ConnectionState.ERROR
                            return
                        }
                        // xray is stopped first, then the failure is reported as either the
                        // elevation prompt or an error.
                        if (tunResult.isFailure) {
                            val tunError = tunResult.exceptionOrNull()
                            stopXray()
                            handleTunFailure(tunError)
                            return
                        }
                        AppLog.debug("VpnSvc", "Step 3: TUN started")
                    }
                }

                progress.report("routes and system DNS")
                AppLog.info("VpnSvc", "Connected!")
                // CONNECTED is set before startTrafficMonitor(). If startTrafficMonitor() throws, the catch block
                // resets the state to ERROR, so the finally block still releases the kill switch.
                _connectionState.value = ConnectionState.CONNECTED
                _elapsedSeconds.value = System.currentTimeMillis()

                startTrafficMonitor()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unexpected failure (cancellation is rethrown above).
                // Make sure we don't leave anything half-started behind.
                try { XrayTunnelManager.emergencyCleanup() } catch (_: Exception) {}
                try { xrayRunner.stop() } catch (_: Exception) {}
                try { tunManager.stop() } catch (_: Exception) {}
                try {
                    if (KillSwitch.isEngaged()) KillSwitch.release().getOrThrow()
                } catch (_: Exception) {}
                val error = "Connection error: ${e.message}"
                AppLog.error("VpnSvc", error)
                _errorMessage.value = error
                _connectionState.value = ConnectionState.ERROR
            } finally {
                // Any exit that did not reach CONNECTED (error returns, exceptions,
                // cancellation) releases the kill switch rules; on success they stay up.
                if (killSwitch && _connectionState.value != ConnectionState.CONNECTED) {
                    release()
                }
            }
        }

        // An elevation failure becomes DISCONNECTED with the prompt flag and no banner. Anything
        // else becomes ERROR, with "null" in the text when no exception was given.
        private fun handleTunFailure(tunError: Throwable?) {
            if (tunError is ElevationRequiredException) {
                AppLog.warn("VpnSvc", "TUN needs admin — surfacing elevation flag")
                // Clear any error banner.
                _errorMessage.value = null
                _connectionState.value = ConnectionState.DISCONNECTED
                _elevationRequired.value = true
            } else {
                val error = "Failed to start TUN: ${tunError?.message}"
                AppLog.error("VpnSvc", error)
                _errorMessage.value = error
                _connectionState.value = ConnectionState.ERROR
            }
        }

        // Touches the firewall only if this flow armed it and it is still engaged; release errors
        // are swallowed.
        private fun releaseKillSwitch(killSwitchEngaged: Boolean) {
            try {
                if (killSwitchEngaged && KillSwitch.isEngaged()) KillSwitch.release().getOrThrow()
            } catch (e: Exception) {}
        }
    }
}
