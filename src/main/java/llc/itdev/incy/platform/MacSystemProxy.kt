/*
 * Implements macOS system proxy control by handing a ProxyController three hooks: install the
 * helper, check for the helper binary, and run a command. Failures reach callers as exceptions.
 */
package llc.itdev.incy.platform

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import llc.itdev.incy.service.HelperInstaller
import llc.itdev.incy.service.VpnLog

object MacSystemProxy : ProxyControl {
    private val controller = ProxyController(
        ensureHelper = { HelperInstaller.ensureInstalled().getOrThrow() },
        isHelperInstalled = { File("/usr/local/bin/incy-helper").isFile },
        runCommand = ::runCommand,
    )

    override fun enable(mixedPort: Int, customBypass: String) =
        controller.enable(mixedPort)

    override fun disable() {
        // The failure is logged as a warning and then rethrown, so callers still see it.
        runCatching { controller.disable() }
            .onFailure { VpnLog.AppLog.warn("MacSystemProxy", "Could not clear system proxy: ${it.message}") }
            .getOrThrow()
    }

    private fun runCommand(command: List<String>): String {
        // Run the proxy tools with a fixed PATH.
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .also {
                it.environment()["PATH"] =
                    "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            }
            .start()
        val outputFuture = CompletableFuture.supplyAsync {
            // Read the output on another thread; waiting for it below is bounded by a timeout.
            process.inputStream.bufferedReader().use { it.readText() }
        }
        try {
            // On timeout this throws IllegalStateException, and the finally block then kills the
            // still-running process.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                error("macOS proxy command timed out: ${command.first()}")
            }
            // This waits at most 2 s for the reader to drain the rest of the output, throwing
            // TimeoutException otherwise.
            val output = outputFuture.get(2, TimeUnit.SECONDS)
            // A non-zero exit throws, including at most 1,000 characters of the combined stdout
            // and stderr.
            check(process.exitValue() == 0) {
                "macOS proxy command failed: ${output.take(1_000)}"
            }
            return output
        } finally {
            if (process.isAlive) {
                process.destroyForcibly()
            }
        }
    }
}
