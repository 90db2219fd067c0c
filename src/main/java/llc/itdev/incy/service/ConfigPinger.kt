/*
 * Turns a stored VLESS config into one or more JSON candidates, each optionally tagged with a
 * directory of geo data files, and probes them. For the proxy_get, proxy_head and incy methods,
 * pingConfig calls expandConfigs, which splits or converts through ConfigSplitter and runs every
 * result through injectGeoDirectory, then races the candidates with TimeoutRacer. Other methods go
 * straight to Prober.probe without expansion. One mutex per instance serializes geo profile
 * resolution and any file download.
 */
package llc.itdev.incy.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.core.Prober
import llc.itdev.incy.core.TimeoutRacer
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.GeoRepository
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONObject

class ConfigPinger(
    private val geoRepository: GeoRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val preferencesManager: PreferencesManager
) {
    /**
     * Held only around the geo-resolution block in injectGeoDirectory and shared by every call on
     * this instance.
     */
    private val mutex = Mutex()

    /**
     * Without raw JSON the config becomes one converted config, and raw JSON is split only when it
     * declares an observatory, a burst observatory or at least one routing balancer. Identical
     * strings after geo injection collapse to one.
     */
    suspend fun expandConfigs(config: VLESSConfig): List<String> {
        val raw = config.rawConfig
        val configs = if (raw == null) {
            listOf(ConfigSplitter.convert(config))
        } else {
            val obj = JSONObject(raw)
            val balancers = obj.optJSONObject("routing")?.optJSONArray("balancers")
            // A missing routing object or balancers array counts as length 0.
            if (obj.has("observatory") || obj.has("burstObservatory") || (balancers?.length() ?: 0) > 0) {
                ConfigSplitter.split(raw)
            } else {
                listOf(ConfigSplitter.single(raw))
            }
        }
        return configs.map { json ->
            injectGeoDirectory(config, json)
        }.distinct()
    }

    // Points the config at a directory holding geoip.dat/geosite.dat when its rules reference geo data.
    suspend fun injectGeoDirectory(config: VLESSConfig, json: String): String = withContext(Dispatchers.IO) {
        val obj = JSONObject(json)
        // Any marker already in the input is dropped first, so a config that needs no geo data
        // comes back without it.
        obj.remove("_incyPingGeoDirectory")
        // This is a plain substring test on the whole JSON text, so one of these prefixes in any
        // value, not only in routing rules, triggers geo resolution.
        if (listOf("geosite:", "geoip:", "ext:", "ext-ip:", "ext-domain:").none { json.contains(it) }) {
            return@withContext obj.toString()
        }
        mutex.withLock {
            val subscription = config.subscriptionId?.let { subscriptionRepository.observeSubscription(it).first() }
            val subscriptionProfile = subscription?.routingConfig?.let {
                geoRepository.profileFromSubscription(subscription.id, it)
            }
            // Raw configs use only the subscription's routing profile. Converted configs use the
            // active profile when routing is enabled, and no profile otherwise.
            val profile = when {
                config.rawConfig != null -> subscriptionProfile
                !preferencesManager.routingEnabled().first() -> null
                else -> geoRepository.activeProfile().first()
            }
            val customDirectory = profile?.let { geoRepository.geoDirectory(it) }
            // True when either URL is non-blank and differs from its default download URL. A null
            // profile gives false.
            val explicitUrl = profile?.let {
                it.geoipUrl.isNotBlank() &&
                    it.geoipUrl != "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat" ||
                    it.geositeUrl.isNotBlank() &&
                    it.geositeUrl != "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat"
            } == true
            // With explicit URLs and missing files, the profile's own files are downloaded and a
            // failure is thrown. Otherwise the shared files are ensured unless the custom
            // directory already holds both.
            if (explicitUrl && customDirectory != null && !hasGeoFiles(customDirectory)) {
                geoRepository.downloadGeoFiles(profile).getOrThrow()
            } else if (!explicitUrl && customDirectory?.let(::hasGeoFiles) != true) {
                geoRepository.ensureGeoFiles()
            }
            // checkNotNull throws if explicitUrl is true but geoDirectory returned null.
            val directory = if (explicitUrl) {
                checkNotNull(customDirectory)
            } else {
                geoRepository.fallbackGeoDirectory(profile)
            }
            // The IllegalStateException thrown here reaches pingConfig, which turns it into null.
            check(hasGeoFiles(directory)) { "Ping geo files are missing or unreadable" }
            obj.put("_incyPingGeoDirectory", directory.canonicalPath).toString()
        }
    }

    suspend fun pingConfig(
        config: VLESSConfig,
        method: String,
        timeoutMs: Int,
        url: String,
        userAgent: String = config.address
    ): Int? {
        if (method !in listOf("proxy_get", "proxy_head", "incy")) {
            return Prober.probe(
                config.address, config.port, config.uuid, config.rawConfig,
                timeoutMs, userAgent, method, null, url
            )
        }
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other failure,
        // such as unparsable JSON or a failed geo download, yields null.
        val configs = try {
            expandConfigs(config)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        // Rounded up to whole seconds: 2500 ms races for 3 seconds, and anything under 1000 ms
        // for 1.
        val timeoutSeconds = (timeoutMs + 999) / 1000
        // Each candidate gets the rounded timeout back in milliseconds, so 2500 becomes 3000.
        return TimeoutRacer.firstSuccessful(configs, timeoutSeconds) { candidate, seconds ->
            Prober.probe(
                config.address, config.port, config.uuid, config.rawConfig,
                seconds * 1000, userAgent, method, candidate, url
            )
        }
    }

    /**
     * Both files must be regular files and readable.
     */
    private fun hasGeoFiles(directory: java.io.File) =
        listOf("geoip.dat", "geosite.dat").all {
            java.io.File(directory, it).let { file -> file.isFile && file.canRead() }
        }
}
