/*
 * Supplies the geoip.dat and geosite.dat files the core reads, per subscription and shared. A
 * subscription's routing JSON yields a GeoProfile naming the two URLs, and downloadGeoFiles
 * fetches them into a directory named by the profile id. ensureGeoFiles fills the shared directory
 * from bundled assets or the default URLs, and fallbackGeoDirectory picks the profile directory
 * only when it holds both files. Every write goes through install, which copies to a temp file
 * beside the target and moves it over the target, so readers see either the old file or the whole
 * new one.
 */
package llc.itdev.incy.data.repository

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.platform.PlatformPaths
import org.json.JSONException
import org.json.JSONObject

/**
 * These defaults serve both when a routing JSON leaves a URL out or blank and when a shared file
 * has neither a copy nor a bundled source.
 */
private const val DEFAULT_GEOIP_URL =
    "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat"
private const val DEFAULT_GEOSITE_URL =
    "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat"

/** Where a subscription's geo files come from. */
data class GeoProfile(val id: String, val geoipUrl: String, val geositeUrl: String)

class GeoRepository(
    private val localDataSource: SubscriptionLocalDataSource,
    private val dataDir: File,
) {
    /**
     * A getter, so the path is rebuilt from dataDir on each use.
     */
    private val sharedDirectory get() = File(dataDir, "geo/shared")

    /** Reads geoipUrl and geositeUrl from the routing JSON; a missing or blank one is the default. */
    fun profileFromSubscription(id: String, routingConfig: String): GeoProfile? = try {
        val json = JSONObject(routingConfig)
        GeoProfile(
            id,
            json.optString("geoipUrl").ifBlank { DEFAULT_GEOIP_URL },
            json.optString("geositeUrl").ifBlank { DEFAULT_GEOSITE_URL },
        )
    } catch (e: JSONException) {
        null
    }

    /** The profile of the first active subscription, or null. */
    fun activeProfile(): Flow<GeoProfile?> = localDataSource.observeActive().map { active ->
        active.firstOrNull()?.let { s -> s.routingConfig?.let { profileFromSubscription(s.id, it) } }
    }

    /**
     * Kept apart from the shared directory, so one profile's downloads don't touch the shared
     * files.
     */
    fun geoDirectory(profile: GeoProfile): File = File(dataDir, "geo/${profile.id}")

    suspend fun downloadGeoFiles(profile: GeoProfile): Result<Unit> = withContext(Dispatchers.IO) {
        // The first failing download skips the second, and a geoip.dat already replaced stays in
        // place.
        runCatching {
            val directory = geoDirectory(profile)
            download(profile.geoipUrl, File(directory, "geoip.dat"))
            download(profile.geositeUrl, File(directory, "geosite.dat"))
        }
    }

    /** Fills in missing shared files from the bundled ones, else from the default URLs. */
    suspend fun ensureGeoFiles() = withContext(Dispatchers.IO) {
        // Each file is checked separately, so an existing geoip.dat doesn't stop geosite.dat from
        // being filled.
        for ((name, url) in listOf("geoip.dat" to DEFAULT_GEOIP_URL, "geosite.dat" to DEFAULT_GEOSITE_URL)) {
            val target = File(sharedDirectory, name)
            val bundled = File(PlatformPaths.getGeoAssetsPath(), name)
            when {
                // An existing file is never refreshed here.
                target.isFile -> {}
                // Bundled files win over the network; errors from either path propagate to the
                // caller.
                bundled.isFile -> bundled.inputStream().use { install(it, target) }
                else -> download(url, target)
            }
        }
    }

    /** The profile's directory when it holds both files, else the shared one. */
    fun fallbackGeoDirectory(profile: GeoProfile?): File =
        profile?.let { geoDirectory(it) }
            ?.takeIf { directory -> listOf("geoip.dat", "geosite.dat").all { File(directory, it).isFile } }
            ?: sharedDirectory

    private fun download(url: String, target: File) {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            val code = connection.responseCode
            // Any code outside 200..299 throws before the target is touched, so a failed download
            // leaves the old file in place.
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            connection.inputStream.use { install(it, target) }
        } finally {
            connection.disconnect()
        }
    }

    // Written to a temp file beside the target, then moved into place.
    private fun install(input: InputStream, target: File) {
        // Creates the directory chain on first use.
        target.parentFile.mkdirs()
        // The temp file sits in the target's own directory, so the move stays on one file system,
        // as ATOMIC_MOVE requires.
        val temp = Files.createTempFile(target.parentFile.toPath(), target.name, ".tmp")
        try {
            Files.copy(input, temp, StandardCopyOption.REPLACE_EXISTING)
            Files.move(temp, target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up after
            // a failure.
            Files.deleteIfExists(temp)
        }
    }
}
