package llc.itdev.incy.service

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import llc.itdev.incy.platform.LinuxEscalator
import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.platform.Platform

internal object XrayTunnelManager {

    /** Runs the privileged incy helper with [args]; succeeds with its stdout when it exits with 0. */
    private suspend fun runHelper(args: List<String>): Result<String> = withContext(Dispatchers.IO) {
        try {
            val command = if (Platform.isMac()) {
                // With -n, sudo fails instead of prompting for a password.
                listOf("sudo", "-n", "/usr/local/bin/incy-helper") + args
            } else {
                val helper = findLinuxHelper()
                    ?: return@withContext Result.failure(Exception("incy-helper-linux.sh not found. Install the .deb / .rpm or ensure bin/incy-helper-linux.sh exists."))
                val escalator = LinuxEscalator.resolveLinuxEscalator()
                    ?: return@withContext Result.failure(Exception(LinuxEscalator.noEscalatorMessage()))
                escalator + helper.absolutePath + args
            }
            val builder = ProcessBuilder(command)
            // PATH is replaced, not inherited, so the helper resolves tools from these directories
            // only.
            builder.environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            val process = builder.redirectErrorStream(false).start()
            // Drain both streams in the background so the helper cannot block on a full pipe.
            val stdout = CompletableFuture.supplyAsync {
                runCatching { process.inputStream.bufferedReader().readText() }.getOrDefault("")
            }
            val stderr = CompletableFuture.supplyAsync {
                runCatching { process.errorStream.bufferedReader().readText() }.getOrDefault("")
            }
            // After 120 s the helper is killed and reported as timed out; the stream readers are
            // not awaited.
            if (!process.waitFor(120L, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return@withContext Result.failure(Exception("Helper timed out (120s)"))
            }
            val exitCode = process.exitValue()
            // Readers get at most 2 s more after exit; an unfinished or failed read yields ""
            // instead of failing the call.
            val out = runCatching { stdout.get(2L, TimeUnit.SECONDS) }.getOrDefault("")
            val err = runCatching { stderr.get(2L, TimeUnit.SECONDS) }.getOrDefault("")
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
            val tunDevice = tunDeviceName
            val gateway = originalGateway
            // Route cleanup needs both the saved tun device and gateway; without them it is
            // skipped and not counted as an error.
            if (tunDevice != null && gateway != null) {
                runStep(listOf("route-cleanup", tunDevice, gateway, originalInterface ?: "") + excludedRoutes)
            }
            runStep(listOf("stop-xray-tun", runtimeDir.absolutePath))
        } else if (Platform.isLinux()) {
            runStep(
                listOf(
                    "teardown",
                    tunDeviceName ?: NetworkConstants.TUN_DEVICE,
                    "8888",
                    "100",
                    runtimeDir.absolutePath,
                )
            )
        }

        if (errors.isEmpty()) {
            tunActive = false
            activeServerAddress = null
            Result.success(Unit)
        } else {
            // The message carries the first failure; every failure, the first included, is
            // attached as suppressed.
            val error = IllegalStateException("Tunnel cleanup incomplete: ${errors.first().message}")
            errors.forEach { error.addSuppressed(it) }
            Result.failure(error)
        }
    }
}
