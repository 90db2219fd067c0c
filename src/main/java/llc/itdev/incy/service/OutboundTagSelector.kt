package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

internal object OutboundTagSelector {
    /** Outbound `protocol` values that are skipped when looking for a server outbound. */
    private val nonServerProtocols = setOf("freedom", "blackhole", "dns", "loopback",
        "socks","http")

    /**
     * Picks a tag in priority order: a prefix match, then a balancer's fallbackTag, then the first
     * usable tagged outbound, else "direct". Only outbounds whose server address is an IP literal
     * qualify.
     */
    fun selectOutboundTag(outboundJson: JSONObject, routingJson: JSONObject, tagPrefixes: List<String>): String {
        val ipv4Regex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        val outbounds = outboundJson.optJSONArray("outbounds")

        if (outbounds != null) {
            // With duplicate tags the later outbound wins; outbounds without a tag are left out.
            val byTag = buildMap {
                for (i in 0 until outbounds.length()) {
                    val ob = outbounds.optJSONObject(i) ?: continue
                    val tag = ob.optString("tag")
                    if (tag.isNotEmpty()) put(tag, ob)
                }
            }

            // Prefer a usable outbound whose tag starts with one of the given prefixes.
            if (tagPrefixes.isNotEmpty()) {
                for (i in 0 until outbounds.length()) {
                    val ob = outbounds.optJSONObject(i) ?: continue
                    val tag = ob.optString("tag")
                    if (tagPrefixes.any { tag.startsWith(it) } && isUsableOutbound(ipv4Regex, ob)) {
                        return tag
                    }
                }
            }

            routingJson.optJSONArray("balancers")?.let {
                for (i in 0 until it.length()) {
                    val balancer = it.optJSONObject(i)
                    val fallback = balancer?.optString("fallbackTag") ?: ""
                    // A fallbackTag that names no tagged outbound is skipped.
                    val ob = byTag[fallback] ?: continue
                    if (isUsableOutbound(ipv4Regex, ob)) return fallback
                }
            }

            for (i in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(i) ?: continue
                if (ob.optString("tag").isNotEmpty() && isUsableOutbound(ipv4Regex, ob)) {
                    return ob.optString("tag")
                }
            }
        }

        return "direct"
    }

    private fun isUsableOutbound(ipv4Regex: Regex, ob: JSONObject): Boolean {
        if (ob.optString("protocol") in nonServerProtocols) return false
        val addr = extractServerAddress(ob) ?: return false
        return isIpAddress(ipv4Regex, addr)
    }

    /** Address of the first entry in [settings.vnext], else of the first entry in [settings.servers]. */
    private fun extractServerAddress(ob: JSONObject): String? {
        val settings = ob.optJSONObject("settings") ?: return null
        settings.optJSONArray("vnext")?.optJSONObject(0)?.optString("address").orEmpty()
            .takeIf { it.isNotEmpty() }?.let { return it }
        settings.optJSONArray("servers")?.optJSONObject(0)?.optString("address").orEmpty()
            .takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    private fun isIpAddress(ipv4Regex: Regex, addr: String): Boolean {
        if (ipv4Regex.matches(addr)) return true
        return addr.contains(':') && Regex("^[0-9a-fA-F:]+$").matches(addr)
    }
}
