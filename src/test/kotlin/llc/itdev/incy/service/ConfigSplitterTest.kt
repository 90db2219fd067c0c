package llc.itdev.incy.service

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.json.JSONObject

class ConfigSplitterTest {
    private fun vless(tag: String, address: String) =
        """{"tag":"$tag","protocol":"vless","settings":{"vnext":[{"address":"$address","port":443,"users":[{"id":"u"}]}]}}"""

    private fun tags(json: String) = JSONObject(json).getJSONArray("outbounds").map { (it as JSONObject).getString("tag") }

    @Test
    fun splitRoutesEachCandidateThroughItsOutbound() {
        val raw = """{"observatory":{"subjectSelector":["s-"]},
            "outbounds":[${vless("s-1", "10.0.0.1")},{"tag":"direct","protocol":"freedom"},${vless("s-2", "10.0.0.2")}],
            "routing":{"balancers":[{"tag":"b","selector":["s-"]}],
            "rules":[{"type":"field","network":"tcp,udp","balancerTag":"b"}]}}"""
        val candidates = ConfigSplitter.split(raw)
        assertEquals(listOf(listOf("s-1", "direct"), listOf("s-2", "direct")), candidates.map(::tags))
        for ((candidate, tag) in candidates.zip(listOf("s-1", "s-2"))) {
            val obj = JSONObject(candidate)
            assertFalse(obj.has("observatory"))
            val routing = obj.getJSONObject("routing")
            assertFalse(routing.has("balancers"))
            val rule = routing.getJSONArray("rules").getJSONObject(0)
            assertEquals(tag, rule.getString("outboundTag"))
            assertFalse(rule.has("balancerTag"))
        }
    }

    @Test
    fun singleMovesSelectedOutboundFirst() {
        val raw = """{"outbounds":[{"tag":"direct","protocol":"freedom"},${vless("named", "example.com")},${vless("ip", "10.0.0.3")}],
            "routing":{"rules":[{"type":"field","ip":["10.1.0.0/16"],"outboundTag":"direct"}]}}"""
        val single = ConfigSplitter.single(raw)
        assertEquals(listOf("ip", "direct", "named"), tags(single))
        assertEquals("direct", JSONObject(single).getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"))
    }
}
