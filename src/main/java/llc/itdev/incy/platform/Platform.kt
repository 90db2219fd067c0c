package llc.itdev.incy.platform

import java.io.File

object Platform {
    private val osName = System.getProperty("os.name").lowercase()

    fun isMac(): Boolean = osName.contains("mac")

    fun isWindows(): Boolean = osName.contains("windows")

    fun isLinux(): Boolean = osName.contains("linux")
}

object PlatformPaths {
    /** The bundled executables: setting `incy.bin.dir`, else the bin folder beside the app. */
    fun getBinDir(): File = File(System.getProperty("incy.bin.dir") ?: "bin").absoluteFile

    fun getGeoAssetsPath(): String = File(getBinDir(), "geo").absolutePath

    /** Database, preferences and vault: setting `incy.data.dir`, else ~/.incy. */
    fun getDataDir(): File =
        File(System.getProperty("incy.data.dir") ?: File(System.getProperty("user.home"), ".incy").path)
            .absoluteFile.also { it.mkdirs() }
}

object NetworkConstants {
    const val TUN_DEVICE = "incy-tun"
    const val SOCKS_PORT = 10808
    const val API_PORT = 10813
    const val TUN_ADDRESS = "198.18.0.1"
    const val TUN_DNS = "198.18.0.2"
}
