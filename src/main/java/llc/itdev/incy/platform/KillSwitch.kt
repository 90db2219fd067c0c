package llc.itdev.incy.platform

import kotlinx.coroutines.runBlocking
import llc.itdev.incy.service.XrayTunnelManager

/** Firewall rules that let traffic out only to the server, set through the privileged helper. */
object KillSwitch {
    @Volatile
    private var engaged = false

    fun engage(
        serverAddress: String?,
        serverPort: Int,
        allowLan: Boolean,
        excludedApps: List<String>,
        includedApps: List<String>,
    ): Result<Unit> = runCatching {
        checkNotNull(serverAddress) { "server address could not be resolved" }
        helper(listOf("killswitch-on", serverAddress, serverPort.toString(), allowLan.toString()) + excludedApps + includedApps)
        engaged = true
    }

    fun isEngaged(): Boolean = engaged

    fun release(): Result<Unit> = runCatching {
        helper(listOf("killswitch-off"))
        engaged = false
    }

    private fun helper(args: List<String>) {
        runBlocking { XrayTunnelManager.runHelperCommand(args) }.getOrThrow()
    }
}

object KillSwitchRecovery {
    /** Releases kill switch rules, also those left engaged by an earlier run. */
    fun reset(killSwitch: KillSwitch): Result<Unit> = killSwitch.release()
}
