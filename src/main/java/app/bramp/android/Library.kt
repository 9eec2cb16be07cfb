package app.bramp.android

import android.content.Context
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/**
 * Browseable structure and queue resolution, built from Subsonic.
 *
 * Ids are typed strings. Folders are `root`, `downloads`, `albums`, `recent`, `artists`,
 * `playlists`, `starred`, `dl:<id>`, `artist:<id>`, `album:<id>`, `playlist:<id>`. Playable
 * leaves are `song:<id>` (standalone), and `song:<id>|<parentId>` for a track reached through a
 * container, so [resolve] can queue that container at the tapped track.
 */
object Library {
    /** Synthetic root id of the browse tree. */
    const val ROOT = "root"

    const val RESUME = "resume"

    /** Synthetic root returned for a resumption request. */
    const val RESUME_ROOT = "resume-root"

    private const val ALBUMS = "albums"
    private const val ARTISTS = "artists"
    private const val PLAYLISTS = "playlists"
    /**
     * This is a media id, separate from the EXTRA_STARRED bundle key that has the same text.
     */
    private const val STARRED = "starred"
    private const val DOWNLOADS = "downloads"

    /** Recently added albums (newest). */
    private const val RECENT = "recent"

    /** Request-metadata extra carrying the display name of the queue. */
    const val QUEUE_NAME = "queueName"

    /** Extras keys set on song items. */
    const val EXTRA_STARRED = "starred"
    const val EXTRA_GAIN = "gainDb"
    const val EXTRA_ALBUM_ID = "albumId"

    fun root(): MediaItem = folder(ROOT, "Bramp", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)

    /**
     * This has the same title as root(), but its distinct id marks a resumption request.
     */
    fun resumeRoot(): MediaItem = folder(RESUME_ROOT, "Bramp", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)

    private fun top(): List<MediaItem> =
        listOf(
            folder(PLAYLISTS, "Playlists", MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS),
            folder(ARTISTS, "Artists", MediaMetadata.MEDIA_TYPE_FOLDER_ARTISTS),
            folder(STARRED, "Favorites", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED),
            folder(DOWNLOADS, "Downloads", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED),
        )

    /**
     * Children of a folder id. Failures from the api propagate to the caller instead of
     * turning into an empty list.
     */
    fun children(
        context: Context,
        api: Subsonic,
        parent: String,
    ): List<MediaItem> =
        when {
            // The root lists only playlists, artists, favorites and downloads. ALBUMS and RECENT
            // are served only when requested by id.
            parent == ROOT -> top()
            // Offline downloads, listed from the local download index.
            parent == DOWNLOADS -> Downloads.collections(context).map(::downloadItem)
            parent.startsWith("dl:") -> {
                // The id after `dl:` may itself be `album:` or `playlist:`. A missing collection
                // lists nothing.
                val c = Downloads.collection(context, parent.removePrefix("dl:"))
                (c?.songs.orEmpty()).map { songItem(api, it, from = parent) }
            }
            parent == ARTISTS -> api.artists().map(::artistItem)
            parent == ALBUMS -> api.allAlbums().map { albumItem(api, it) }
            // Only the 100 newest albums are listed.
            parent == RECENT -> api.albums(type = "newest", size = 100).map { albumItem(api, it) }
            parent == PLAYLISTS -> api.playlists().map(::playlistItem)
            // Tagging each song with STARRED lets a tap queue all favorites from that song.
            parent == STARRED -> api.starred().map { songItem(api, it, from = STARRED) }
            parent.startsWith("artist:") -> api.artistAlbums(parent.removePrefix("artist:")).map { albumItem(api, it) }
            // Songs carry this album id so that resolve can requeue the whole album.
            parent.startsWith("album:") -> api.albumSongs(parent.removePrefix("album:")).map { songItem(api, it, from = parent) }
            parent.startsWith("playlist:") -> api.playlistSongs(parent.removePrefix("playlist:")).map { songItem(api, it, from = parent) }
            else -> emptyList()
        }

    /**
     * A count of 1 gives "1 album", and any other count, including 0, gives the plural.
     */
    fun artistItem(a: Artist): MediaItem =
        MediaItem
            .Builder()
            .setMediaId("artist:${a.id}")
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(a.name)
                    .setSubtitle("${a.albumCount} album${if (a.albumCount == 1) "" else "s"}")
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_ARTIST)
                    .build(),
            ).build()

    fun albumItem(
        api: Subsonic,
        a: Album,
    ): MediaItem =
        MediaItem
            .Builder()
            .setMediaId("album:${a.id}")
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(a.name)
                    .setArtist(a.artist)
                    .setSubtitle(a.artist)
                    .setArtworkUri(a.coverArt?.let(CoverProvider::uri))
                    .setIsBrowsable(true)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_ALBUM)
                    .build(),
            ).build()

    /** One locally downloaded album or playlist on the offline shelf. */
    private fun downloadItem(c: Downloads.Collection): MediaItem =
        MediaItem
            .Builder()
            .setMediaId("dl:${c.id}")
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(c.name)
                    .setSubtitle(c.artist ?: "${c.songs.size} songs")
                    .setArtworkUri(c.coverArt?.let(CoverProvider::uri))
                    .setIsBrowsable(true)
                    .setIsPlayable(true)
                    .setMediaType(if (c.id.startsWith("album:")) MediaMetadata.MEDIA_TYPE_ALBUM else MediaMetadata.MEDIA_TYPE_PLAYLIST)
                    .build(),
            ).build()

    /**
     * Both browsable and playable, so it can be opened or played as one queue.
     */
    fun playlistItem(p: Playlist): MediaItem =
        MediaItem
            .Builder()
            .setMediaId("playlist:${p.id}")
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(p.name)
                    .setSubtitle("${p.songCount} songs")
                    .setIsBrowsable(true)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                    .build(),
            ).build()

    /** Strip any `|parent` suffix to the bare song id, null if [item] is not a song. */
    fun songId(item: MediaItem?): String? = item?.mediaId?.takeIf { it.startsWith("song:") }?.removePrefix("song:")?.substringBefore('|')

    /**
     * A playable leaf for [s]. With [from] the media id names the container it was reached
     * through (`song:<id>|<from>`), otherwise it stands alone.
     */
    fun songItem(
        api: Subsonic,
        s: Song,
        from: String? = null,
    ): MediaItem {
        // Per-song cache key so the same song shares one cache entry, downloaded or streamed.
        val item = MediaItem.Builder().setMediaId("song:${s.id}${from?.let { "|$it" }.orEmpty()}").setUri(api.streamUrl(s.id))
        // The key comes from the bare song id, so `song:x`, `song:x|album:y` and the downloaded
        // copy all share one cache entry.
        item.setCustomCacheKey(Downloads.cacheKey(s.id))
        // Duration is given in seconds and multiplied as Long, so 245 s becomes 245000 ms.
        return item
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(s.title)
                    .setArtist(s.artist)
                    .setAlbumTitle(s.album)
                    .setSubtitle(s.artist)
                    .setTrackNumber(s.track)
                    .setDurationMs((s.duration * 1_000L))
                    .setArtworkUri(s.coverArt?.let(CoverProvider::uri))
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(
                        Bundle().apply {
                            // Always written, so readers see false rather than an absent key.
                            putBoolean(EXTRA_STARRED, s.starred)
                            // Per-track gain, only when the server reports one.
                            s.gainDb?.let { putFloat(EXTRA_GAIN, it) }
                            // Absent when the server gives no album id.
                            s.albumId?.let { putString(EXTRA_ALBUM_ID, it) }
                        },
                    ).build(),
            ).build()
    }

    /** A resolved playable queue, plus the human-readable name of the collection it came from. */
    data class Resolved(
        val items: List<MediaItem>,
        val start: Int,
        val name: String?,
    )

    /** Songs + display name of the collection identified by [mediaId], empty+null if not one. */
    private fun listSongs(
        context: Context,
        api: Subsonic,
        mediaId: String,
    ): Pair<List<Song>, String?> =
        when {
            /**
             * An unknown download id yields no songs and a null name.
             */
            mediaId.startsWith("dl:") -> Downloads.collection(context, mediaId.removePrefix("dl:")).let { (it?.songs ?: emptyList()) to it?.name }
            /**
             * The album name is taken from its first song, so an empty album gives a null name.
             */
            mediaId.startsWith("album:") -> api.albumSongs(mediaId.removePrefix("album:")).let { (it to it.firstOrNull()?.album) }
            /**
             * The api returns (name, songs), and this swaps the order to match (songs, name).
             */
            mediaId.startsWith("playlist:") -> api.playlist(mediaId.removePrefix("playlist:")).let { (name, songs) -> songs to name }
            mediaId == STARRED -> api.starred() to "Favorites"
            else -> emptyList<Song>() to null
        }

    /**
     * Resolve requested items into a playable queue. A search query plays the matching songs,
     * a single container leaf expands to all its songs, and a song reached through a container
     * queues that container at the song. Anything else plays as supplied.
     */
    fun resolve(
        context: Context,
        api: Subsonic,
        items: List<MediaItem>,
        start: Int,
    ): Resolved {
        // An explicit queue name passed in the request extras of the first item.
        val explicitName = items.firstOrNull()?.requestMetadata?.extras?.getString(QUEUE_NAME)

        // A single item carrying a free-form search query rather than a browse id: run one
        // search and play every matching song as the queue.
        items.singleOrNull()?.requestMetadata?.searchQuery?.takeIf(String::isNotBlank)?.let { query ->
            val songs = api.search(query).songs
            // The queue always starts at 0, whatever start was passed. A search with no matching
            // songs yields an empty queue.
            return Resolved(songs.map { songItem(api, it) }, start = 0, name = "Search: $query")
        }

        // A bare container leaf (album/playlist/dl) plays as the whole collection.
        items.singleOrNull()?.mediaId?.let { id ->
            if (id.startsWith("album:") || id.startsWith("playlist:") || id.startsWith("dl:")) {
                val (songs, containerName) = listSongs(context, api, id)
                // The caller's start is ignored and the queue always begins at the first song. A
                // name from the request extras takes precedence over the container's own name.
                return Resolved(songs.map { songItem(api, it, from = id) }, start = 0, name = explicitName ?: containerName)
            }
            // A track leaf in compound form (`song:<id>|<parentId>`) names the container it was
            // tapped in, to queue that container at the tapped position.
            val parent = id.substringAfter('|', "")
            // substringAfter with a "" default leaves parent empty when there is no '|'. A
            // standalone `song:<id>` therefore skips this branch.
            if (id.startsWith("song:") && parent.isNotEmpty()) {
                val (songs, containerName) = listSongs(context, api, parent)
                // The tapped song's index in the container. indexOfFirst gives -1 when the song is
                // no longer there, which is raised to 0. For example, with songs [a, b, c],
                // tapping b starts at 1, and tapping a missing d starts at 0.
                val at = songId(items[0])?.let { sid -> songs.indexOfFirst { it.id == sid } } ?: 0
                // An empty or missing container does not return here. It falls through and plays
                // the item as supplied.
                if (songs.isNotEmpty()) {
                    return Resolved(
                        songs.map { songItem(api, it, from = parent) },
                        start = at.coerceAtLeast(0),
                        name = explicitName ?: containerName,
                    )
                }
            }
        }

        // Items whose id is not `song:` are dropped by resolveOne. The start index is passed
        // through unchanged.
        return Resolved(items.mapNotNull { resolveOne(api, it) }, start = start, name = explicitName)
    }

    /** Playable form of one leaf item, null if a song no longer resolves. */
    private fun resolveOne(
        api: Subsonic,
        item: MediaItem,
    ): MediaItem? {
        // Folders and other non-song ids resolve to null and are removed from the queue.
        val id = songId(item) ?: return null
        // A non-null title is taken as the sign that the caller already supplied full metadata.
        if (item.mediaMetadata.title != null) {
            // Metadata is already present: only re-attach the stream URI and cache key.
            val builder = item.buildUpon().setUri(api.streamUrl(id))
            builder.setCustomCacheKey(Downloads.cacheKey(id))
            return builder.build()
        }
        // A failed lookup drops only this song rather than failing the whole queue.
        return runCatching { songItem(api, api.song(id)) }.getOrNull()
    }

    /**
     * Plain folders can be browsed but never played.
     */
    private fun folder(
        id: String,
        title: String,
        type: Int,
    ): MediaItem =
        MediaItem
            .Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(title)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(type)
                    .build(),
            ).build()
}
