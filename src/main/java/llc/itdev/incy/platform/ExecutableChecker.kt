package llc.itdev.incy.platform

import java.io.File
import java.util.concurrent.TimeUnit

object ExecutableChecker {
    /** The bundled core executable in the bin dir, or null when it is not there. */
    fun find(): File? =
        File(PlatformPaths.getBinDir(), if (Platform.isWindows()) "xray.exe" else "xray").takeIf { it.isFile }

    fun ensureExecutable(file: File): Boolean = file.canExecute() || file.setExecutable(true)
}

object XrayVersionChecker {
    /** Throws unless [binary] answers `version` with a version number. */
    fun requireCompatible(binary: File) {
        val process = ProcessBuilder(binary.absolutePath, "version").redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        check(process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0) { "xray version check failed: ${output.take(200)}" }
        check(Regex("\\d+\\.\\d+\\.\\d+").containsMatchIn(output)) { "xray answered no version: ${output.take(200)}" }
    }
}
