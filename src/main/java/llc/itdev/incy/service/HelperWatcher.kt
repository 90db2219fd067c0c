package llc.itdev.incy.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.core.Prober
import llc.itdev.incy.platform.NetworkConstants

/** Runs the in-process core and watches its SOCKS port. */
class HelperWatcher {
    /**
     * Starts the core on [configJson]. A core that already runs, or a SOCKS port
     * that already answers (as the helper's core does), counts as started.
     */
    fun start(configJson: String): Result<Unit> =
        if (IncyCore.isRunning() || socksAnswers()) Result.success(Unit) else IncyCore.start(configJson)

    /** True when the SOCKS port answers within 20 s. */
    suspend fun awaitProxyReady(): Boolean = withContext(Dispatchers.IO) {
        withTimeoutOrNull(20_000L) {
            while (!socksAnswers()) delay(250)
            true
        } ?: false
    }

    fun stop() = IncyCore.stop()

    fun cleanup() = stop()

    private fun socksAnswers(): Boolean = Prober.answers(NetworkConstants.SOCKS_PORT)
}
