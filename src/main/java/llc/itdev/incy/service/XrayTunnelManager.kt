/*
 * Runs an Xray TUN tunnel on macOS and Linux through a privileged helper, reached with `sudo -n`
 * on macOS and through the resolved Linux escalator on Linux. startTunnel normalizes and patches
 * the config, writes it into the shared runtime directory, starts the core through the helper,
 * records the TUN device the helper reports, and then sets up routes and optionally DNS;
 * setupTunnel is a separate start path that sets up no routes. The @Volatile fields carry tunnel
 * state from the start paths to cleanupTunnel and emergencyCleanup, and those reset state only
 * when every teardown step succeeded. On Linux, findHelperFile may copy the bundled helper script
 * and polkit policy into system paths, at most once per process.
 */
package llc.itdev.incy.service

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.ExecutableChecker
import llc.itdev.incy.platform.LinuxEscalator
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.platform.XrayVersionChecker
import llc.itdev.incy.service.VpnLog.AppLog
import org.json.JSONObject

internal object XrayTunnelManager {

    /**
     * findOrInstallHelper installs the policy here, and it skips the privileged install only when
     * this file exists and the system helper is current.
     */
    private const val policyPath = "/usr/share/polkit-1/actions/cc.incy.vpn.policy"

    /**
     * Set before the install runs, so a denied or failed install is not retried until the process
     * restarts.
     */
    @Volatile private var polkitInstallAttempted = false

    /** Tunnel interface name. Null when inactive. */
    @Volatile var tunName: String? = null
        private set

    /** Address passed to the helper's route cleanup alongside the server address. */
    @Volatile private var bypassAddress: String? = null

    /** Address of the VPN server endpoint. */
    @Volatile private var serverAddress: String? = null

    /** Default gateway of the base network. */
    @Volatile var gatewayAddress: String? = null
        private set

    /** Extra routes handed to the helper's route cleanup. */
    @Volatile private var extraRoutes: List<String> = emptyList()

    /** Whether a tunnel may still need teardown. */
    @Volatile private var tunnelActive = false

    /** Interface of the base network's default route. */
    @Volatile private var physicalInterface: String? = null

    /** Work dir of the helper's core: config, pid and log. */
    internal val runtimeDir = File("/var/tmp/incy-xray")

    private val dnsServers = listOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "9.9.9.10")

    /**
     * macOS DNS backup file; if it exists, emergencyCleanup still runs even when no tunnel state
     * is held in memory.
     */
    private const val backupFilePath = "/var/db/incy-dns-backup"

    /**
     * Sits in the same directory as runtimeDir, configFile and xrayLogFile; emergencyCleanup
     * treats its existence as a sign that a core may still be running.
     */
    private fun pidFile(): File = File("/var/tmp/incy-xray/pid")

    /**
     * Runs the helper teardown commands (DNS restore, route cleanup, tunnel stop).
     * Tunnel state is cleared only when every command succeeded.
     */
    fun emergencyCleanup(): Result<Unit> {
        // On other platforms the helper set nothing up, so this reports success and leaves state
        // untouched.
        if (!Platform.isMac() && !Platform.isLinux()) return Result.success(Unit)
        val dnsBackup = File(
            if (Platform.isMac()) backupFilePath else "/etc/resolv.conf.incy-backup"
        )
        // Fast path: no tunnel in memory and no leftover pid or DNS backup file means there is
        // nothing to undo. The file checks let cleanup still run after a restart, when only those
        // files remain.
        if (tunName == null && !tunnelActive && !pidFile().exists() && !dnsBackup.exists()) {
            return Result.success(Unit)
        }

        // All commands are collected first and then run one after another, so that a failing
        // command does not stop the later ones.
        val commands = buildList {
            if (Platform.isMac()) {
                // `sudo -n` fails instead of prompting when no passwordless rule exists, so
                // cleanup never waits for a password.
                val helper = listOf("sudo", "-n", "/usr/local/bin/incy-helper")
                add(helper + "dns-restore")
                val tun = tunName
                val server = serverAddress
                if (tun != null && server != null) {
                    add(helper + listOf("route-cleanup", tun, server, bypassAddress ?: "") + extraRoutes)
                }
                add(helper + listOf("stop-xray-tun", pidFile().absolutePath))
            } else {
                // A `return` inside buildList leaves emergencyCleanup itself, so all tunnel state
                // is kept for a later attempt.
                val script = findHelperFile()
                    ?: return Result.failure(IllegalStateException(
                        "Linux cleanup helper is unavailable; recovery state retained"
                    ))
                val escalator = LinuxEscalator.resolveLinuxEscalator()
                    ?: return Result.failure(IllegalStateException(LinuxEscalator.noEscalatorMessage()))
                // pkexec gets `--disable-internal-agent` and doas gets `-n`, so neither falls back
                // to an interactive password prompt. Any other escalator is used as resolved.
                val wrapped = when (File(escalator.first()).name) {
                    "pkexec" -> escalator + "--disable-internal-agent"
                    "doas" -> escalator + "-n"
                    else -> escalator
                }
                // A single teardown call. When no device name is recorded, for example after a
                // restart, it falls back to NetworkConstants.TUN_DEVICE; the literal arguments
                // match those that startTunnel passes to setup-routes-dns.
                add(wrapped + listOf(
                    script.absolutePath,
                    "teardown",
                    tunName ?: NetworkConstants.TUN_DEVICE,
                    "8888",
                    "100",
                    pidFile().absolutePath
                ))
            }
        }
        // mapNotNull keeps only the exceptions. Each command gets 5 seconds and runs even when an
        // earlier one failed.
        val failures = commands.mapNotNull { command ->
            runHelperProcess(command, 5).exceptionOrNull()
        }
        // The first failure becomes the cause and the others are added as suppressed. The state is
        // not touched, so a later call retries the full teardown.
        if (failures.isNotEmpty()) {
            val first = failures.first()
            val combined = IllegalStateException("Emergency tunnel cleanup incomplete", first)
            failures.drop(1).forEach(combined::addSuppressed)
            AppLog.info("XrayHelper", "${combined.message}: ${first.message}")
            return Result.failure(combined)
        }

        // Reached only when every command exited 0 in time; physicalInterface is not among the
        // fields reset here.
        tunnelActive = false
        tunName = null
        bypassAddress = null
        serverAddress = null
        gatewayAddress = null
        extraRoutes = emptyList()
        return Result.success(Unit)
    }

    /**
     * On macOS it asks the helper itself; on Linux it only locates or installs the script and runs
     * nothing.
     */
    suspend fun prepareHelper(): Result<Unit> = withContext(Dispatchers.IO) {
        when {
            // Success needs the literal substring `"available":true` in stdout; if the helper
            // exits 0 without it, the result is a failure carrying the restart message.
            Platform.isMac() -> runHelper(listOf("check-xray-tun"))
                .mapCatching { output ->
                    check(output.contains("\"available\":true")) {
                        "macOS helper is outdated. Restart Incy, then grant the helper approval request if macOS asks."
                    }
                }
            // findHelperFile may trigger the one-time privileged install as a side effect.
            Platform.isLinux() -> findHelperFile()?.let { Result.success(Unit) }
                ?: Result.failure(IllegalStateException(
                    "Linux helper or polkit approval is unavailable"
                ))
            else -> Result.success(Unit)
        }
    }

    /**
     * Linux variant of runHelper: stderr is merged into stdout, the output is trimmed, and the
     * wait is 20 seconds instead of 120. On a nonzero exit the helper's own output becomes the
     * error message.
     */
    internal suspend fun runHelperCommand(args: List<String>): Result<String> =
        withContext(Dispatchers.IO) {
            // macOS has no escalator wrapping, so it delegates to runHelper with its 120-second
            // limit.
            if (Platform.isMac()) return@withContext runHelper(args)
            val script = findHelperFile()
                ?: return@withContext Result.failure(IllegalStateException("Linux helper is unavailable"))
            val escalator = LinuxEscalator.resolveLinuxEscalator()
                ?: return@withContext Result.failure(IllegalStateException(LinuxEscalator.noEscalatorMessage()))
            // The same non-interactive flags as emergencyCleanup, so privileged commands fail
            // instead of prompting.
            val wrapped = when (File(escalator.first()).name) {
                "pkexec" -> escalator + "--disable-internal-agent"
                "doas" -> escalator + "-n"
                else -> escalator
            }
            // runCatching turns the failed check calls and any launch exception into
            // Result.failure.
            runCatching {
                val process = ProcessBuilder(wrapped + script.absolutePath + args)
                    .redirectErrorStream(true).start()
                // readText blocks until the helper closes its output, so the 20-second wait below
                // only starts once output has ended.
                val output = process.inputStream.bufferedReader().use { it.readText().trim() }
                check(process.waitFor(20, TimeUnit.SECONDS)) { "Helper command timed out" }
                // When the helper printed nothing, the message falls back to its exit code.
                check(process.exitValue() == 0) { output.ifEmpty { "Helper exited ${process.exitValue()}" } }
                output
            }
        }

    /**
     * Used only by emergencyCleanup. Output is discarded, so no pipe can fill and stall the child,
     * and the process is killed if it outlives the timeout or a check throws.
     */
    private fun runHelperProcess(args: List<String>, timeoutSeconds: Long): Result<Unit> =
        runCatching {
            val builder = ProcessBuilder(args)
            // A fixed PATH, so that the escalator and the tools the helper calls resolve from the
            // standard system directories and /run/wrappers/bin, whatever the app's own
            // environment holds.
            builder.environment()["PATH"] =
                "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            val process = builder
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            try {
                check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    "Helper cleanup timed out"
                }
                check(process.exitValue() == 0) {
                    "Helper cleanup exited ${process.exitValue()}"
                }
            } finally {
                // Runs on timeout and on every exception, so no cleanup child outlives this call.
                if (process.isAlive) process.destroyForcibly()
            }
        }

    private fun configFile(): File = File("/var/tmp/incy-xray/config.json")
    /**
     * Also read by startTunnel to include the core's last log output in failure messages.
     */
    fun xrayLogFile(): File = File("/var/tmp/incy-xray/xray.log")

    /**
     * Copies geoip.dat and geosite.dat only when they are stale. Example: source and target are
     * both 10 MB but the target's mtime is older, so the file is copied again.
     */
    private fun copyGeoAssets(targetDir: File) {
        val geoDir = File(PlatformPaths.getGeoAssetsPath())
        for (name in listOf("geoip.dat", "geosite.dat")) {
            val source = File(geoDir, name)
            val target = File(targetDir, name)
            val stale = !target.exists() ||
                target.length() != source.length() ||
                target.lastModified() < source.lastModified()
            // A missing source file is skipped silently, and the copy overwrites the target.
            if (source.exists() && stale) source.copyTo(target, overwrite = true)
        }
    }

    private fun findPlatformBinary(): File? = ExecutableChecker.find()

    /**
     * Starts the core with the helper's start-xray command and records tunnel state, but unlike
     * startTunnel it configures no routes or DNS. It returns a fixed-format status string.
     */
    suspend fun setupTunnel(
        serverAddr: String,
        tunAddr: String,
        excludedRoutes: List<String> = emptyList(),
        fullTunnel: Boolean
    ): Result<String> = withContext(Dispatchers.IO) {

        val xrayBin = findPlatformBinary()
            ?: return@withContext Result.failure(Exception("Xray binary not found"))
        if (!xrayBin.canExecute()) return@withContext Result.failure(Exception("Xray binary not executable"))

        // The geo assets are copied next to the binary, and this directory is also passed to the
        // helper as the asset location.
        val xrayDir = File(xrayBin.parent)
        copyGeoAssets(xrayDir)

        // The config comes from XrayConfigExtensions.xrayConfigBuffer; when nothing has been
        // generated yet, this fails before anything is written.
        val rawConfig = XrayConfigExtensions.xrayConfigBuffer
            ?: return@withContext Result.failure(Exception("Xray config was not generated"))

        // Config, pid and log live in the same working directory
        val cfgFile = configFile()
        val workDir = cfgFile.parentFile
        // A failure in mkdirs or in the write is returned as the result instead of being thrown.
        runCatching {
            workDir.mkdirs()
            cfgFile.writeText(patchConfigJson(rawConfig, workDir))
        }.getOrElse { return@withContext Result.failure(it) }

        // Detect the default gateway before the tunnel changes routing
        val defaultRoute = if (Platform.isMac()) parseDefaultRoute() else null
        // Route commands require a numeric address
        val serverIp = resolveHost(serverAddr)

        AppLog.info("XrayHelper", "Launching Xray tunnel probe...")
        // The core is started in the shared work directory. On Linux runHelperCommand allows 20
        // seconds; on macOS it goes through runHelper with 120 seconds.
        runHelperCommand(listOf(
            "start-xray", workDir.absolutePath,
            xrayBin.absolutePath,
            xrayDir.absolutePath,
        )).getOrElse { error ->
            AppLog.info("XrayHelper", "Xray probe failed: ${error.message}")
            return@withContext Result.failure(error)
        }
        AppLog.info("XrayHelper", "Xray process survived startup")

        // On macOS the device name is the check-xray-tun output with "OK:" removed, so "OK: utun7"
        // gives "utun7", and empty output falls back to "utun42".
        val tunDevice = if (Platform.isMac()) {
            runHelper(listOf("check-xray-tun"))
                .getOrElse { return@withContext Result.failure(it) }
                .trim().removePrefix("OK:").trim().ifEmpty { "utun42" }
        } else NetworkConstants.TUN_DEVICE

        // State is recorded only after the core has started. Both the bypass and the gateway
        // address take the default route's gateway, and both stay null on Linux, where no route is
        // parsed.
        tunName = tunDevice
        serverAddress = serverIp
        bypassAddress = defaultRoute?.first
        gatewayAddress = defaultRoute?.first
        extraRoutes = excludedRoutes
        tunnelActive = true

        // The MTU is fixed. For "utun7" the result is "OK:utun7:MTU:1500:TUN:utun7".
        val mtu = 1500
        val success = "OK:$tunDevice:MTU:$mtu:TUN:$tunDevice"

        return@withContext Result.success(success)
    }

    /** Waits (at most 30 s) until the TUN interface is up and returns its name. */
    suspend fun waitForTunReady(server: String): Result<String> = withContext(Dispatchers.IO) {
        // Falls back to the constant device name when no tunnel has been recorded yet.
        val name = tunName ?: NetworkConstants.TUN_DEVICE
        // 60 polls at 500 ms each, about 30 seconds on Linux. On macOS each check is a helper run
        // of up to 120 seconds, and readiness means only that it exited 0.
        repeat(60) {
            val ready = if (Platform.isMac()) runHelper(listOf("check-xray-tun")).isSuccess
            else NetworkInterface.getByName(name) != null
            if (ready) return@withContext Result.success(name)
            delay(500)
        }
        Result.failure(IllegalStateException("TUN interface $name for $server did not come up"))
    }

    /**
     * Passes every argument through unchanged; fullTunnel is already a string in the form the
     * helper expects.
     */
    suspend fun applyStandalone(
        tunName: String,
        serverAddr: String,
        tunAddr: String,
        fullTunnel: String
    ): Result<String> = runHelperCommand(
        listOf("standalone-apply", tunName, serverAddr, tunAddr, fullTunnel)
    )

    /**
     * A thin wrapper: the ports are sent as decimal strings and the helper's trimmed output is
     * returned.
     */
    suspend fun startStandalone(xrayConfigPath: String, apiPort: Int, proxyPort: Int): Result<String> =
        runHelperCommand(listOf("standalone-up", xrayConfigPath, apiPort.toString(), proxyPort.toString()))

    suspend fun stopStandalone(pidPath: String): Result<String> =
        runHelperCommand(listOf("standalone-down", pidPath))


    /**
     * System install location; findHelperFile prefers it over the bundled copy.
     */
    private const val helperPath = "/usr/lib/incy/incy-helper-linux.sh"

    /**
     * Returns the system helper when it matches the bundled script byte for byte and the policy
     * exists. Otherwise it tries a one-time privileged copy, and it returns null when that install
     * fails.
     */
    private fun findOrInstallHelper(): File? {
        val systemHelper = File(helperPath)
        val policy = File(policyPath)
        val bundled = File(PlatformPaths.getBinDir(), "incy-helper-linux.sh")
        // Without a bundled script there is nothing to install, so only an existing system helper
        // can be returned.
        if (!bundled.isFile)
            return systemHelper.takeIf { it.isFile }
        // A read error counts as out of date and leads to a reinstall attempt.
        val upToDate = systemHelper.isFile && runCatching {
            systemHelper.readBytes().contentEquals(bundled.readBytes())
        }.getOrDefault(false)
        if (upToDate && policy.exists()) return systemHelper
        // The privileged install is attempted at most once per process
        if (polkitInstallAttempted) return systemHelper.takeIf { it.exists() }
        polkitInstallAttempted = true
        // The policy file is looked up one level above the bin directory.
        val sourceDir = PlatformPaths.getBinDir().parentFile
        val policyFile = File(sourceDir, "cc.incy.vpn.policy")

        // Without an escalator it returns null, and the attempt still counts as made.
        val escalator = LinuxEscalator.resolveLinuxEscalator() ?: return null
        val cmd = StringBuilder()
        // With `set -e` the shell stops at the first failing step, so a partial install shows up
        // as a nonzero exit.
        cmd.append("set -e; ")
        cmd.append("mkdir -p /usr/lib/incy; ")
        // Single quotes inside the path become '\'' so that sh sees it literally: /opt/a'b becomes
        // '/opt/a'\''b'.
        cmd.append("cp '${bundled.absolutePath.replace("'", "'\\''")}' '$helperPath'; ")
        cmd.append("chown root:root '$helperPath'; ")
        cmd.append("chmod 0755 '$helperPath'; ")
        if (policyFile.exists()) {
            cmd.append("mkdir -p /usr/share/polkit-1/actions; ")
            cmd.append("cp '${policyFile.absolutePath.replace("'", "'\\''")}' '$policyPath'; ")
            cmd.append("chown root:root '$policyPath'; ")
            cmd.append("chmod 0644 '$policyPath'; ")
        }

        return try {
            // Unlike the cleanup and command paths, no `-n` or `--disable-internal-agent` flag is
            // added here.
            val pb = ProcessBuilder(escalator + listOf("sh", "-c", cmd.toString()))
            pb.environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            val proc = pb.redirectErrorStream(true).start()
            // An install that takes longer than 60 seconds is killed and treated as failed.
            if (!proc.waitFor(60, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                return null
            }
            // Success needs both exit code 0 and the installed file being present afterwards.
            if (proc.exitValue() == 0 && systemHelper.exists()) systemHelper else null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Order: a verified or freshly installed system helper, then any existing system helper, then
     * the bundled script in the bin directory.
     */
    private fun findHelperFile(): File? {
        val systemHelper = File(helperPath)
        findOrInstallHelper()?.let { return it }
        if (systemHelper.exists()) return systemHelper
        val bundled = File(PlatformPaths.getBinDir(), "incy-helper-linux.sh")
        if (bundled.exists()) return bundled
        return null
    }

    /**
     * Patches the logging section of the Xray JSON config.
     *
     * Log rules:
     * - `access` is ALWAYS set to `"none"`.
     * - `error` is ALWAYS set to `xray.log` inside [xrayDir].
     * - `loglevel`: keeps the profile value UNLESS it is empty or `"none"`;
     *   in those cases the level is set to `"warning"`.
     *
     * If any parsing fails, the ORIGINAL string is returned intact.
     */
    private fun patchConfigJson(json: String, xrayDir: File): String {
        return try {
            val config = JSONObject(json)
            // ── Logging ───────────────────────────────────────────────────
            val log = config.optJSONObject("log") ?: JSONObject()
            val existingLevel = log.optString("loglevel", "")
            if (existingLevel.isEmpty() || existingLevel == "none") {
                log.put("loglevel", "warning")
            }
            log.put("error", File(xrayDir, "xray.log").absolutePath)
            log.put("access", "none")
            // Put back so that a log object created above is attached. The whole config is
            // serialized again by org.json, so formatting and key order may differ from the input.
            config.put("log", log)

            config.toString()
        } catch (_: Throwable) {
            json
        }
    }

    /**
     * Null or blank input gives null. A dotted quad is returned unchanged. Any other value goes
     * through a DNS lookup whose first address, possibly IPv6, is returned, and a lookup failure
     * gives null.
     */
    private fun resolveHost(host: String?): String? {
        if (host.isNullOrBlank()) return null
        if (Regex("\\d+\\.\\d+\\.\\d+\\.\\d+").matches(host)) return host
        return try { InetAddress.getByName(host).hostAddress } catch (_: Exception) { null }
    }

    private fun parseDefaultRoute(): Pair<String, String>? {
        return try {
            val process = ProcessBuilder("route", "-n", "get", "default")
                .redirectErrorStream(true).start()
            try {
                // The command gets 3 seconds before it is killed; any failure along the way gives
                // null.
                if (!process.waitFor(3, TimeUnit.SECONDS)) {
                    process.destroyForcibly(); return null
                }
                val output = process.inputStream.bufferedReader().use { it.readLines() }
                val gw = output.firstOrNull { it.trim().startsWith("gateway:") }
                    ?.substringAfter(":")?.trim()
                val iface = output.firstOrNull { it.trim().startsWith("interface:") }
                    ?.substringAfter(":")?.trim()
                if (process.exitValue() == 0 && !gw.isNullOrBlank() && !iface.isNullOrBlank()
                    && !iface.startsWith("utun")) gw to iface else null
            } finally { process.inputStream.close() }
        } catch (_: Exception) { null }
    }

    /** Runs the privileged incy helper with [args]; succeeds with its stdout when it exits with 0. */
    private suspend fun runHelper(args: List<String>): Result<String> = withContext(Dispatchers.IO) {
        // macOS uses `sudo -n`. Linux uses the escalator without the non-interactive flags, and
        // stderr is kept separate from stdout.
        try {
            val command = if (Platform.isMac()) {
                listOf("sudo", "-n", "/usr/local/bin/incy-helper") + args
            } else {
                val helper = findHelperFile()
                    ?: return@withContext Result.failure(Exception("incy-helper-linux.sh not found. Install the .deb / .rpm or ensure bin/incy-helper-linux.sh exists."))
                val escalator = LinuxEscalator.resolveLinuxEscalator()
                    ?: return@withContext Result.failure(Exception(LinuxEscalator.noEscalatorMessage()))
                escalator + helper.absolutePath + args
            }
            val builder = ProcessBuilder(command)
            builder.environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            val process = builder.redirectErrorStream(false).start()
            // Drain both streams in the background so the helper cannot block on a full pipe.
            val stdout = CompletableFuture.supplyAsync {
                runCatching { process.inputStream.bufferedReader().readText() }.getOrDefault("")
            }
            val stderr = CompletableFuture.supplyAsync {
                runCatching { process.errorStream.bufferedReader().readText() }.getOrDefault("")
            }
            // 120-second limit. On timeout the helper is killed and neither stream is read.
            if (!process.waitFor(120L, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return@withContext Result.failure(Exception("Helper timed out (120s)"))
            }
            val exitCode = process.exitValue()
            // After the exit the readers get 2 more seconds each, and an unfinished reader yields
            // an empty string.
            val out = runCatching { stdout.get(2L, TimeUnit.SECONDS) }.getOrDefault("")
            val err = runCatching { stderr.get(2L, TimeUnit.SECONDS) }.getOrDefault("")
            // The failure message holds the subcommand name and the last 500 characters of stderr;
            // stdout is dropped.
            if (exitCode != 0) {
                return@withContext Result.failure(
                    Exception("Helper exit $exitCode (${args.firstOrNull() ?: "?"}): ${err.takeLast(500)}")
                )
            }
            Result.success(out)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Runs every teardown step even if an earlier one fails; the state is reset only when all
     * steps succeeded, otherwise the failures are reported together.
     */
    suspend fun cleanupTunnel(): Result<Unit> = withContext(Dispatchers.IO) {
        val errors = ArrayList<Exception>()

        // Cancellation is rethrown and not recorded as a teardown failure; on the JVM this
        // CancellationException is the same class coroutines use.
        suspend fun runStep(args: List<String>) {
            try {
                runHelper(args).getOrThrow()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors.add(e)
            }
        }

        if (Platform.isMac()) {
            runStep(listOf("dns-restore"))
            val tunDevice = tunName
            val gateway = gatewayAddress
            // macOS route cleanup uses the gateway and the physical interface and is skipped when
            // either the device or the gateway is missing.
            if (tunDevice != null && gateway != null) {
                runStep(listOf("route-cleanup", tunDevice, gateway, physicalInterface ?: "") + extraRoutes)
            }
            runStep(listOf("stop-xray-tun", runtimeDir.absolutePath))
        } else if (Platform.isLinux()) {
            // The literals "8888" and "100" match those that startTunnel passes to
            // setup-routes-dns.
            runStep(
                listOf(
                    "teardown",
                    tunName ?: NetworkConstants.TUN_DEVICE,
                    "8888",
                    "100",
                    runtimeDir.absolutePath,
                )
            )
        }

        // Only tunnelActive and serverAddress are reset. tunName, gatewayAddress and extraRoutes
        // keep their values.
        if (errors.isEmpty()) {
            tunnelActive = false
            serverAddress = null
            Result.success(Unit)
        } else {
            // The message quotes the first error, and every error, the first one included, is
            // attached as suppressed.
            val error = IllegalStateException("Tunnel cleanup incomplete: ${errors.first().message}")
            errors.forEach { error.addSuppressed(it) }
            Result.failure(error)
        }
    }

    // True once DNS has been pointed at the tunnel's DNS address.
    private var tunnelDnsActive: Boolean = false

    /**
     * Main start path: helper check, config preparation, core start, recording the TUN device,
     * routes, then DNS. A failure at any stage returns early, and an exception becomes
     * Result.failure.
     */
    suspend fun startTunnel(
        rawConfig: String,
        serverHost: String,
        routes: List<String>,
        redirectDns: Boolean,
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Each timer.report call marks the end of the phase it names.
            val timer = ConnectFlow("helper")
            if (Platform.isMac()) {
                // The macOS helper must be installed before anything is written or started.
                HelperInstaller.ensureInstalled().exceptionOrNull()?.let { return@withContext Result.failure(it) }
            }
            timer.report("helper installation check")

            // The same directory as runtimeDir. The geo subdirectory is where the core's assets
            // are staged.
            val workDir = File("/var/tmp/incy-xray")
            workDir.mkdirs()
            File(workDir, "geo").mkdirs()

            // Only macOS pins the endpoint. On Linux the normalized config is wrapped unchanged,
            // with a null bypass address and no pinning.
            val config = ConfigNormalizer.normalize(rawConfig)
            val pinned = if (Platform.isMac()) {
                EndpointPinner.pin(config, serverHost)
            } else {
                EndpointPinner.Pinned(config, null, false)
            }
            // The pinned bypass address is preferred, otherwise the host is resolved. It is stored
            // before the core starts, so it stays set even if a later step fails.
            val server = pinned.bypassAddress ?: resolveHost(serverHost)
            serverAddress = server
            if (Platform.isMac()) {
                AppLog.info(
                    "XrayHelper",
                    "Reality bootstrap: endpointPinned=${pinned.endpointPinned}, bypassResolved=${server != null}",
                )
            }
            timer.report("server bootstrap DNS")

            // The DNS address comes from the first tun inbound's settings.mapDns. When it is
            // missing, first or getJSONObject throws, the catch below returns a failure, and no
            // config is written.
            val patched = patchConfigJson(pinned.config, workDir)
            val inbounds = JSONObject(patched).getJSONArray("inbounds")
            val tunDnsAddress = (0 until inbounds.length()).asSequence()
                .mapNotNull { inbounds.optJSONObject(it) }
                .first { it.optString("protocol") == "tun" }
                .getJSONObject("settings")
                .getJSONObject("mapDns")
                .getString("address")
            configFile().writeText(patched)
            AppLog.flush()
            copyGeoAssets(File(workDir, "geo"))

            val binary = findPlatformBinary()
                ?: return@withContext Result.failure(Exception("xray binary not found"))
            if (!ExecutableChecker.ensureExecutable(binary)) {
                return@withContext Result.failure(Exception("Bundled xray exists but is not executable"))
            }
            XrayVersionChecker.requireCompatible(binary)

            val route = if (Platform.isMac()) parseDefaultRoute() else null
            val gateway = route?.first
            val physical = route?.second
            if (Platform.isMac() && gateway.isNullOrBlank()) {
                return@withContext Result.failure(IllegalStateException("No physical default gateway is available for TUN"))
            }
            gatewayAddress = gateway
            physicalInterface = physical
            extraRoutes = (extraRoutes + routes).distinct()
            timer.report("asset staging and physical route")

            // Linux also passes the fixed device name, which the output parsing below then expects
            // to see.
            val startArgs = mutableListOf(
                "start-xray-tun",
                binary.absolutePath,
                configFile().absolutePath,
                pidFile().absolutePath,
                xrayLogFile().absolutePath,
                File(workDir, "geo").absolutePath,
            )
            if (Platform.isLinux()) {
                startArgs.add(NetworkConstants.TUN_DEVICE)
            }
            // On failure, the state written so far (serverAddress, gatewayAddress,
            // physicalInterface, extraRoutes) stays set.
            val helperOutput = runHelper(startArgs).getOrElse { return@withContext Result.failure(it) }

            // The helper prints interface names; pick the TUN device it created.
            val ownTun = if (Platform.isLinux()) NetworkConstants.TUN_DEVICE else null
            // Blank lines and all-digit lines are dropped, then the first line that matches a
            // device pattern is taken. Example: "12345\nutun6" gives "utun6".
            val tun = helperOutput.lines()
                .map { it.trim() }
                .filter { line -> line.isNotEmpty() && !line.all { it.isDigit() } }
                .firstOrNull {
                    it == ownTun || it.startsWith("utun") || it.startsWith("tun") || it.startsWith("wwan")
                }
            // tunName is not updated here; the error includes the last 500 characters of the core
            // log.
            if (tun == null) {
                val log = xrayLogFile().takeIf { it.exists() }?.readText()?.takeLast(500) ?: ""
                return@withContext Result.failure(
                    Exception(
                        "helper start-xray-tun: no tun device reported. helper stdout: '${helperOutput.take(200)}'. log: $log",
                    ),
                )
            }
            tunName = tun
            AppLog.info("XrayHelper", "xray TUN attached to $tun (gw=$gateway phys=$physical server=$server)")
            timer.report("TUN creation")

            // Arguments: the server address (empty if unresolved), the gateway, the device, then
            // every extra route.
            if (Platform.isMac() && !gateway.isNullOrBlank()) {
                val routeArgs = mutableListOf("route-setup", server ?: "", gateway, tun)
                for (excluded in extraRoutes) {
                    routeArgs.add(excluded)
                }
                // If routing fails the core is stopped through its pid file; the result of that
                // stop is ignored and the routing error is returned.
                val error = runHelper(routeArgs).exceptionOrNull()
                if (error != null) {
                    // Tear the tunnel down again when routing could not be set up.
                    runCatching { runHelper(listOf("stop-xray-tun", pidFile().absolutePath)) }
                    return@withContext Result.failure(error)
                }
            } else if (Platform.isLinux()) {
                // Same literal arguments as the Linux teardown. The DNS address is appended only
                // when DNS redirection is requested.
                val routeArgs = mutableListOf("setup-routes-dns", tun, "8888", "100")
                if (redirectDns) {
                    routeArgs.add(tunDnsAddress)
                }
                val error = runHelper(routeArgs).exceptionOrNull()
                if (error != null) {
                    // Tear the tunnel down again when routing could not be set up.
                    runCatching { runHelper(listOf("stop-xray-tun", pidFile().absolutePath)) }
                    return@withContext Result.failure(error)
                }
                if (redirectDns) {
                    tunnelDnsActive = true
                }
            }
            timer.report("routes and Linux DNS")

            // macOS DNS redirection is best effort: a failure is only logged, and the tunnel is
            // still reported as up.
            if (redirectDns && !Platform.isLinux()) {
                runCatching { runHelper(listOf("dns-set", tunDnsAddress)).getOrThrow() }
                    .onSuccess { tunnelDnsActive = true }
                    .onFailure { AppLog.warn("XrayHelper", "dns-set failed: ${it.message}") }
            }
            timer.report("macOS DNS")
            Result.success(tun)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
