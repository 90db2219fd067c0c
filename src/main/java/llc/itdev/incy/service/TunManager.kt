package llc.itdev.incy.service

import llc.itdev.incy.platform.NetworkConstants
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.service.VpnLog.AppLog

/** TUN adapter upkeep. On Windows the in-process core owns the wintun adapter. */
open class TunManager {
    open suspend fun stop() = emergencyCleanup()

    /** Removes a wintun adapter left behind by a crashed core. */
    fun emergencyCleanup() {
        if (!Platform.isWindows()) return
        val script = "Get-PnpDevice -FriendlyName '${NetworkConstants.TUN_DEVICE}*' -ErrorAction SilentlyContinue | " +
            "ForEach-Object { pnputil /remove-device \$_.InstanceId }"
        ProcessBuilder("powershell", "-NoProfile", "-Command", script).redirectErrorStream(true).start().waitFor()
    }

    companion object {
        val instance = TunManager()
    }
}

/** The helper's TUN on macOS and Linux, torn down through XrayTunnelManager. */
open class HelperTunManager : TunManager() {
    override suspend fun stop() {
        XrayTunnelManager.cleanupTunnel().onFailure { AppLog.warn("TunManager", "TUN cleanup failed: ${it.message}") }
    }
}

class MacTunManager : HelperTunManager()

class LinuxTunManager : HelperTunManager()
