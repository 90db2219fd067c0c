/*
 * Copies the bundled helper to a fixed system path as root with mode 0755, asking for
 * administrator rights through osascript. The prompt is skipped when the installed file already
 * has identical bytes.
 */
package llc.itdev.incy.service

import java.io.File
import llc.itdev.incy.platform.PlatformPaths

/** macOS: installs the bundled privileged helper at /usr/local/bin/incy-helper. */
object HelperInstaller {
    private val installed = File("/usr/local/bin/incy-helper")

    fun ensureInstalled(): Result<Unit> = runCatching {
        val bundled = File(PlatformPaths.getBinDir(), "incy-helper")
        check(bundled.isFile) { "Bundled helper not found: ${bundled.path}" }
        // Because whole contents are compared, any change to the bundled helper triggers a
        // reinstall.
        if (installed.isFile && installed.readBytes().contentEquals(bundled.readBytes())) return@runCatching
        val script = "install -m 0755 -o root '${bundled.absolutePath}' '${installed.path}'"
        val process = ProcessBuilder("osascript", "-e", "do shell script \"$script\" with administrator privileges")
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        check(process.waitFor() == 0) { "Helper installation failed: ${output.take(500)}" }
    }
}
