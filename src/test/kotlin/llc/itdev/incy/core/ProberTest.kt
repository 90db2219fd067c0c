package llc.itdev.incy.core

import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.HttpTarget
import llc.itdev.incy.VlessServer
import llc.itdev.incy.freePort

class ProberTest {
    private suspend fun probe(port: Int, uuid: String, method: String, url: String = "") =
        Prober.probe("127.0.0.1", port, uuid, null, 3000, "incy-test", method, null, url)

    @Test
    fun tcpTimesConnectOrGivesNull() = runBlocking {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { assertNotNull(probe(it.localPort, "", "tcp")) }
        val closed = freePort()
        assertNull(probe(closed, "", "tcp"))
        assertNull(probe(closed, "", "icmp"))
    }

    @Test
    fun proxyMethodsGoThroughVlessServer() = runBlocking {
        VlessServer().use { server ->
            HttpTarget().use { target ->
                assertNotNull(probe(server.port, server.uuid, "proxy_get", target.url))
                assertNotNull(probe(server.port, server.uuid, "proxy_head", target.url))
                assertEquals(listOf("GET incy-test", "HEAD incy-test"), synchronized(target.seen) { target.seen.toList() })
                assertNull(probe(server.port, UUID.randomUUID().toString(), "proxy_get", target.url))
            }
        }
    }
}
