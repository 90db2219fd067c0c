/*
 * Checks that ConfigSplitter.single reorders outbounds so the one it selects comes first, while
 * the routing rules keep their outbound tags.
 */
package llc.itdev.incy.service

import kotlin.test.Test
import kotlin.test.assertEquals
import org.json.JSONObject

class ConfigSplitterTest {
    private fun vless(tag: String, address: String) =
        """{"tag":"$tag","protocol":"vless","settings":{"vnext":[{"address":"$address","port":443,"users":[{"id":"u"}]}]}}"""

    private fun tags(json: String) = JSONObject(json).getJSONArray("outbounds").map { (it as JSONObject).getString("tag") }

    @Test
    fun singleMovesSelectedOutboundFirst() {
        val raw = """{"outbounds":[{"tag":"direct","protocol":"freedom"},${vless("named", "example.com")},${vless("ip", "10.0.0.3")}],
            "routing":{"rules":[{"type":"field","ip":["10.1.0.0/16"],"outboundTag":"direct"}]}}"""
        val single = ConfigSplitter.single(raw)
        // The IP-addressed VLESS outbound moves to the front, and the other two keep their
        // relative order.
        assertEquals(listOf("ip", "direct", "named"), tags(single))
        assertEquals("direct", JSONObject(single).getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"))
    }
}
