package llc.itdev.incy

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID

/** GeoIPList { GeoIP { country_code: "TEST", cidr { ip: 10.0.0.0, prefix: 8 } } } in protobuf wire form. */
val geoip = byteArrayOf(0x0a, 0x10, 0x0a, 0x04, 0x54, 0x45, 0x53, 0x54, 0x12, 0x08, 0x0a, 0x04, 0x0a, 0, 0, 0, 0x10, 0x08)

/** The Linux helper stand-in's record of routes, DNS, kill switch and standalone engines. */
val helperState = File("/var/tmp/incy-xray/helper-state")

fun helperStateLines(): List<String> = if (helperState.exists()) helperState.readLines().filter { it.isNotBlank() } else emptyList()

fun vlessOutbound(tag: String, port: Int, uuid: String) =
    """{"tag":"$tag","protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port,"users":[{"id":"$uuid","encryption":"none"}]}]}}"""

fun freePort(): Int = ServerSocket(0).use { it.localPort }

fun portOpen(port: Int): Boolean = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

/** A V2Ray server with a VLESS inbound on loopback, stopped by its process on close. */
class VlessServer : AutoCloseable {
    val uuid = UUID.randomUUID().toString()
    val port = freePort()
    private val config = File.createTempFile("vless-server", ".json").apply {
        writeText(
            """{"inbounds":[{"listen":"127.0.0.1","port":$port,"protocol":"vless",
            "settings":{"clients":[{"id":"$uuid"}],"decryption":"none"}}],"outbounds":[{"protocol":"freedom"}]}""",
        )
    }
    private val process = ProcessBuilder("v2ray", "-config", config.path).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        repeat(50) { if (!portOpen(port)) Thread.sleep(100) }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        config.delete()
    }
}

/**
 * An HTTP server on loopback that records each request's method and User-Agent. It serves [files] by
 * path (404 for others) or, without files, 4 KiB on every path.
 */
class HttpTarget(private val files: Map<String, ByteArray> = emptyMap()) : AutoCloseable {
    val seen = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            synchronized(seen) { seen += "${ex.requestMethod} ${ex.requestHeaders.getFirst("User-Agent")}" }
            val body = if (files.isEmpty()) ByteArray(4096) { 'x'.code.toByte() } else files[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"
    val url = "$base/ping"

    override fun close() = server.stop(0)
}

/** GET [url] through the core's SOCKS port; the HTTP status. */
fun socksGet(url: String, socksPort: Int = 10808): Int {
    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
    val connection = URL(url).openConnection(proxy) as HttpURLConnection
    connection.connectTimeout = 5000
    connection.readTimeout = 5000
    return connection.responseCode.also { connection.inputStream.use { it.readBytes() } }
}
