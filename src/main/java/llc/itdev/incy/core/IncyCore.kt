/*
 * Starts, watches and stops the single long-running xray core process and reads its traffic
 * counters. start writes the JSON config into the data directory and launches the executable
 * ExecutableChecker finds, logging its output to xray.log. It keeps the process only if it is
 * still alive after one second. start, stop and isRunning synchronize on the object, so at most
 * one process is held at a time. xrayTrafficBytes runs the same executable's statsquery command
 * against the API port and parses the result with XrayConfigParser; Prober also uses kill for its
 * short-lived cores.
 */
package llc.itdev.incy.core

import java.io.File
import java.util.concurrent.TimeUnit
import llc.itdev.incy.platform.ExecutableChecker
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.service.VpnLog.AppLog

/** Runs the core as a child process, as the JVM can't host it. */
object IncyCore {
    /**
     * Set only by start after the one-second check passes, and cleared by stop.
     */
    private var process: Process? = null

    @Synchronized
    fun start(configJson: String): Result<Unit> = runCatching {
        // Kills any earlier process first, so a second start replaces the running core.
        stop()
        val exe = ExecutableChecker.find() ?: error("xray not found in ${PlatformPaths.getBinDir()}")
        val dir = PlatformPaths.getDataDir()
        val config = File(dir, "xray-config.json").apply { writeText(configJson) }
        val log = File(dir, "xray.log")
        // stderr is merged into stdout, and both overwrite the log on each start. The asset
        // variable tells the core where the geo files are.
        val p = ProcessBuilder(exe.absolutePath, "run", "-c", config.absolutePath)
            .redirectErrorStream(true).redirectOutput(log)
            .apply { environment()["XRAY_LOCATION_ASSET"] = PlatformPaths.getGeoAssetsPath() }
            .start()
        // waitFor returns true when the process already exited within a second, which counts as a
        // failed start. The log text becomes the error, or the exit code when the log is empty. A
        // core that dies later than that is kept.
        if (p.waitFor(1, TimeUnit.SECONDS)) {
            error(log.readText().trim().ifEmpty { "xray exited with ${p.exitValue()}" })
        }
        process = p
        AppLog.info("IncyCore", "xray started, pid ${p.pid()}")
    }

    @Synchronized
    fun isRunning(): Boolean = process?.isAlive == true

    @Synchronized
    fun stop() {
        // kill waits up to 3 seconds for a gentle stop before forcing.
        process?.let(::kill)
        process = null
    }

    /** (uplink, downlink) of the [tags] inbounds from the core's stats API; null when unavailable. */
    fun xrayTrafficBytes(tags: Set<String>): Pair<Long, Long>? = runCatching {
        // isRunning takes the lock, but the stats command below runs outside it.
        if (!isRunning()) return null
        val exe = ExecutableChecker.find() ?: return null
        // An empty pattern asks for every counter; filtering by tag happens in parseTrafficStats.
        val p = ProcessBuilder(exe.absolutePath, "api", "statsquery", "--server=127.0.0.1:${NetworkConstants.API_PORT}", "-pattern", "")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // A query that runs over 3 seconds or exits nonzero is killed and gives null; any
        // exception, such as unparseable output, also becomes null through getOrNull.
        if (!p.waitFor(3, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroyForcibly()
            return null
        }
        XrayConfigParser.parseTrafficStats(p.inputStream.bufferedReader().readText(), tags)
    }.getOrNull()

    /** Stops [p] gently, then forcibly together with its children (a wrapper may run the core as one). */
    internal fun kill(p: Process) {
        // Collected before destroy, while the children are still listed under the parent.
        val children = p.descendants().toList()
        p.destroy()
        // Waits up to 3 seconds, then forces the process and waits for the forced exit.
        if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
        children.forEach { it.destroyForcibly() }
    }
}
