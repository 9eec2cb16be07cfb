/*
 * Keeps songs available offline by pairing a single on-disk Media3 SimpleCache and DownloadManager
 * with a JSON catalog of saved collections. Adding or removing a collection rewrites the catalog
 * under the object lock, then sends download or removal commands to BrampDownloadService. A song's
 * audio is removed only when no remaining collection lists it. Playback reads the same cache
 * through playbackSource, and the Wi-Fi-only preference decides the network requirement the
 * downloads wait for. The database, cache, manager and catalog list are each created once on first
 * use and then reused.
 */
package app.bramp.android

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline storage: a SimpleCache holding the raw audio (same cache the playback path reads from)
 * plus a small JSON catalog of what each collection offline wants.
 */
object Downloads {
    /**
     * Shared by the cache and the download manager so both keep their index in one database.
     */
    private var database: StandaloneDatabaseProvider? = null
    private var cache: SimpleCache? = null
    private var manager: DownloadManager? = null

    /** Cache key under which a song's audio is stored. */
    fun cacheKey(songId: String) = "song:$songId"

    /**
     * Synchronized on the object like cache() and manager(), so concurrent first calls still
     * create only one provider.
     */
    @Synchronized
    private fun db(context: Context) = database
        ?: StandaloneDatabaseProvider(context.applicationContext).also { database = it }

    /** The audio cache, shared by the download service and playback; created lazily on first use. */
    @Synchronized
    fun cache(context: Context): SimpleCache {
        var value = cache
        if (value == null) {
            // NoOpCacheEvictor never evicts on its own, so cached audio stays until a download
            // removal deletes it.
            value = SimpleCache(
                File(context.applicationContext.filesDir, "downloads"),
                NoOpCacheEvictor(),
                db(context)
            )
            cache = value
        }
        return value
    }

    @Synchronized
    fun manager(context: Context): DownloadManager {
        var value = manager
        if (value == null) {
            // Built on the same database and cache, so finished downloads land where
            // playbackSource reads.
            value = DownloadManager(
                context.applicationContext,
                db(context),
                cache(context),
                DefaultHttpDataSource.Factory(),
                Executors.newFixedThreadPool(2)
            )
            // Matches the two threads of the executor above.
            value.maxParallelDownloads = 2
            // Starts with whatever the Wi-Fi-only preference currently says; setWifiOnly updates
            // it later.
            value.requirements = requirements(context)
            manager = value
        }
        return value
    }

    /** Playback data source that reads the download cache first, network second (never writes). */
    fun playbackSource(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
            .setCacheWriteDataSinkFactory(null)

    private fun prefs(context: Context) =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun wifiOnly(context: Context) = prefs(context).getBoolean("wifiOnly", true)

    /**
     * Saves the preference first, because requirements() reads it back when building the new
     * requirement sent to the running service.
     */
    fun setWifiOnly(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("wifiOnly", on).apply()
        DownloadService.sendSetRequirements(
            context, BrampDownloadService::class.java, requirements(context), false
        )
    }

    /** True when downloads are wanted but would be held back by the connection type. */
    fun waitingForWifi(context: Context): Boolean {
        // Returns false when the preference is off or no ConnectivityManager is available; returns
        // true when there is no active network or it is metered.
        if (!wifiOnly(context)) return false
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return true
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun requirements(context: Context) =
        if (wifiOnly(context)) Requirements(Requirements.NETWORK_UNMETERED)
        else Requirements(Requirements.NETWORK)

    data class Collection(
        val id: String,
        val name: String,
        val artist: String?,
        val coverArt: String?,
        val songs: List<Song>
    )

    data class Progress(val done: Int, val total: Int, val failed: Int) {
        // An empty collection never counts as complete: done 0 and total 0 gives false, while done
        // 3 of total 3 gives true.
        val complete get() = total > 0 && done == total
    }

    // ---- catalog ----

    private fun file(context: Context) =
        File(context.applicationContext.filesDir, "downloads.json")

    /**
     * In-memory copy of the catalog; null until the first read, then replaced after every write.
     */
    private var list: List<Collection>? = null

    @Synchronized
    fun collections(context: Context): List<Collection> =
        list ?: read(context).also { list = it }

    fun collection(context: Context, id: String) =
        collections(context).firstOrNull { it.id == id }

    /** Persists the collection snapshot and enqueues its songs. */
    fun add(context: Context, api: Subsonic, c: Collection) {
        // Example: A used to list songs 1, 2 and 3 and now lists 1 and 2; song 3 is orphaned
        // unless another collection such as B also lists it.
        val orphaned: Set<String>
        synchronized(this) {
            val all = collections(context)
            val beforeIds = all.firstOrNull { it.id == c.id }?.songs?.map { it.id }?.toSet() ?: emptySet()
            val next = all.filterNot { it.id == c.id } + c
            val stillWanted = next.flatMap { x -> x.songs.map { it.id } }.toSet()
            // Songs this collection used to reference that nothing else does — evict now.
            orphaned = beforeIds.filterNot { it in stillWanted }.toSet()
            write(context, next)
            list = next
        }
        // Removal commands go out after the lock is released, once the catalog already reflects
        // the change.
        for (id in orphaned) DownloadService.sendRemoveDownload(
            context, BrampDownloadService::class.java, id, false
        )

        val manager = manager(context)
        val index = manager.downloadIndex
        for (song in c.songs) {
            // A failed index lookup counts as no state, so the song is sent to the service again.
            val state = runCatching { index.getDownload(song.id)?.state }.getOrNull()
            // Only completed, queued or downloading songs are skipped; failed and other states are
            // requested again.
            if (state == Download.STATE_COMPLETED ||
                state == Download.STATE_QUEUED ||
                state == Download.STATE_DOWNLOADING
            ) continue
            // The custom key stores the audio under cacheKey(song.id), so the cache entry does not
            // depend on the stream URL.
            val request = DownloadRequest.Builder(song.id, Uri.parse(api.streamUrl(song.id)))
                .setCustomCacheKey(cacheKey(song.id))
                .build()
            DownloadService.sendAddDownload(
                context, BrampDownloadService::class.java, request, false
            )
        }
        // Cover art stays on disk too, so offline shows artwork.
        (listOfNotNull(c.coverArt) + c.songs.mapNotNull { it.coverArt }).distinct()
            .forEach { CoverProvider.keep(context, api, it) }
    }

    fun remove(context: Context, id: String) {
        val orphaned: Set<String>
        synchronized(this) {
            val all = collections(context)
            // An unknown id returns here, leaving the catalog and downloads unchanged.
            val doomed = all.firstOrNull { it.id == id } ?: return
            val next = all.filterNot { it.id == id }
            val stillWanted = next.flatMap { c -> c.songs.map { it.id } }.toSet()
            // Only this collection's songs that no remaining collection lists are removed.
            orphaned = doomed.songs.map { it.id }.filterNot { it in stillWanted }.toSet()
            write(context, next)
            list = next
        }
        for (songId in orphaned) {
            DownloadService.sendRemoveDownload(context, BrampDownloadService::class.java, songId, false)
        }
    }

    fun progress(context: Context, c: Collection): Progress {
        val index = manager(context).downloadIndex
        var done = 0
        var failed = 0
        for (song in c.songs) {
            // A lookup failure counts as neither done nor failed; the same holds for queued or
            // downloading songs.
            when (runCatching { index.getDownload(song.id)?.state }.getOrNull()) {
                Download.STATE_COMPLETED -> done++
                Download.STATE_FAILED -> failed++
                else -> {}
            }
        }
        // Total counts every entry in the song list, including ones still pending.
        return Progress(done, c.songs.size, failed)
    }

    /**
     * Bytes currently held in the audio cache.
     */
    fun bytes(context: Context) = cache(context).cacheSpace

    /**
     * A missing or unparsable file yields an empty catalog; entries that are not JSON objects are
     * dropped, and empty artist or cover strings become null.
     */
    private fun read(context: Context): List<Collection> {
        val json = runCatching { file(context).readText() }.getOrNull() ?: return emptyList()
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val songs = o.optJSONArray("songs") ?: JSONArray()
            Collection(
                id = o.optString("id"),
                name = o.optString("name"),
                artist = o.optString("artist").ifEmpty { null },
                coverArt = o.optString("coverArt").ifEmpty { null },
                songs = (0 until songs.length()).mapNotNull { j ->
                    songs.optJSONObject(j)?.let { songFrom(it) }
                }
            )
        }
    }

    private fun write(context: Context, all: List<Collection>) {
        val array = JSONArray()
        for (c in all) {
            val songs = JSONArray()
            for (s in c.songs) songs.put(songTo(s))
            array.put(
                JSONObject()
                    .put("id", c.id)
                    .put("name", c.name)
                    .put("artist", c.artist ?: "")
                    .put("coverArt", c.coverArt ?: "")
                    .put("songs", songs)
            )
        }
        // Write through a sibling temp file, then rename it over the catalog.
        val target = file(context)
        // The catalog is written to a sibling temp file first, then renamed over the target.
        val temp = File(target.parentFile, target.name + ".part")
        temp.writeText(array.toString())
        temp.renameTo(target)
    }

    /**
     * Null albumId and coverArt are stored as empty strings and a null track as 0, and songFrom
     * maps these back to null.
     */
    private fun songTo(s: Song) = JSONObject()
        .put("id", s.id)
        .put("title", s.title)
        .put("artist", s.artist)
        .put("album", s.album)
        .put("albumId", s.albumId ?: "")
        .put("track", s.track ?: 0)
        .put("duration", s.duration)
        .put("coverArt", s.coverArt ?: "")
        .put("starred", s.starred)
        // Gain is only written when the song has one.
        .let { o -> s.gainDb?.let { o.put("gain", it.toDouble()) } ?: o }

    /**
     * A stored track of 0 or below reads back as null; gain is null unless the key was written.
     */
    private fun songFrom(o: JSONObject) = Song(
        id = o.optString("id"),
        title = o.optString("title"),
        artist = o.optString("artist"),
        album = o.optString("album"),
        albumId = o.optString("albumId").ifEmpty { null },
        track = o.optInt("track").takeIf { it > 0 },
        duration = o.optInt("duration"),
        coverArt = o.optString("coverArt").ifEmpty { null },
        starred = o.optBoolean("starred"),
        gainDb = if (o.has("gain")) o.optDouble("gain").toFloat() else null
    )
}
