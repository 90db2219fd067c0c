package llc.itdev.incy.core

import org.json.JSONObject

object XrayConfigParser {
    /** Tags of the inbounds whose traffic counts: all tagged ones but the API's; the TUN one only when [tun]. */
    fun inboundTags(json: String, tun: Boolean): Set<String> {
        val obj = JSONObject(json)
        val apiTag = obj.optJSONObject("api")?.optString("tag").orEmpty()
        val inbounds = obj.optJSONArray("inbounds") ?: return emptySet()
        return (0 until inbounds.length()).mapNotNull { inbounds.optJSONObject(it) }
            .filter { tun || it.optString("protocol") != "tun" }
            .map { it.optString("tag") }
            .filter { it.isNotEmpty() && it != "api" && it != apiTag }
            .toSet()
    }

    /** (uplink, downlink) of the [tags] inbounds in `statsquery` output; no tags means all but "api". */
    fun parseTrafficStats(text: String, tags: Set<String>): Pair<Long, Long> {
        var up = 0L
        var down = 0L
        val stats = JSONObject(text).optJSONArray("stat") ?: return up to down
        for (i in 0 until stats.length()) {
            val stat = stats.optJSONObject(i) ?: continue
            val parts = stat.optString("name").split(">>>")
            if (parts.size != 4 || parts[0] != "inbound" || parts[2] != "traffic") continue
            if (if (tags.isEmpty()) parts[1] == "api" else parts[1] !in tags) continue
            when (parts[3]) {
                "uplink" -> up += stat.optLong("value", 0)
                "downlink" -> down += stat.optLong("value", 0)
            }
        }
        return up to down
    }
}
