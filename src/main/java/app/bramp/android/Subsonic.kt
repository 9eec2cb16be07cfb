/*
 * Wraps a Subsonic-style REST server: builds authenticated request URLs, performs the HTTP calls
 * and turns the JSON replies into the app's Artist, Album, Song and playlist values. Every request
 * goes through url(), which puts the API key, API version, client name and JSON format ahead of
 * the endpoint's own parameters. call() uses url() to fetch the `subsonic-response` object and
 * turns network, HTTP and server-reported failures into SubsonicError. The public methods pick an
 * endpoint, pull the relevant object or array out of that response and map each entry through the
 * companion's artist, album and song parsers. Reads are sent as GET and most writes as POST form
 * bodies. The companion also keeps the connection (url, key, name) in a private SharedPreferences
 * file, which saved() reads back to build a client.
 */
package app.bramp.android

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** The array's object elements, skipping anything else; empty for null. */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Non-object elements give null, which mapNotNull drops.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

/**
 * A tiny client for the Subsonic REST API.
 *
 * Auth uses Subsonic's API-key scheme: every request carries `?apiKey=<KEY>`.
 *
 * Responses come back as Subsonic JSON wrapped in a top-level
 * `"subsonic-response"` object whose `"status"` is `"ok"` on success.
 */
class Subsonic(private val base: String, private val key: String) {

    /** A URL to one Subsonic endpoint, carrying the API key and client parameters. */
    private fun url(method: String, params: List<Pair<String, String>> = emptyList()): String {
        // The endpoint path is appended to base as is, so base should end without a slash, which
        // normalize() ensures; Uri.Builder percent-encodes each query value.
        val b = Uri.parse("$base/rest/$method")
            .buildUpon()
            .appendQueryParameter("apiKey", key)
            .appendQueryParameter("v", "1.16.1")   // Subsonic API version we target
            .appendQueryParameter("c", "bramp-android") // client name
            .appendQueryParameter("f", "json")
        // Parameters are appended, never replaced, so one name can repeat, e.g. songId=1&songId=2
        // for a playlist with two tracks.
        for ((k, v) in params) b.appendQueryParameter(k, v)
        return b.build().toString()
    }

    /** Direct stream URL for a Subsonic song id. */
    fun streamUrl(id: String): String = url("stream", listOf("id" to id))

    /** Cover art URL for a cover art id at the given size. */
    fun coverUrl(id: String, size: Int = 400): String =
        url("getCoverArt", listOf("id" to id, "size" to size.toString()))

    /** Call an endpoint and return its `"subsonic-response"` object. */
    private fun call(method: String, params: List<Pair<String, String>> = emptyList(), post: Boolean = false): JSONObject {
        // For POST the URL carries no query string at all; every parameter, the API key included,
        // travels in the body built below.
        val connection = ((if (post) URL("$base/rest/$method") else URL(url(method, params))).openConnection()) as HttpURLConnection
        // Timeouts are in milliseconds; hitting either raises an IOException, which the inner
        // catch turns into a SubsonicError.
        connection.connectTimeout = 10_000 // refuse fast if the server isn't reachable
        connection.readTimeout = 30_000
        // The finally block disconnects on every path, including every thrown error.
        return try {
            // With [post], the same parameters are sent as an urlencoded body instead of the
            // query string. The JSON response is read the same way either way.
            val body = try {
                if (post) {
                    // Reproduce the URL parameters (apiKey, v, c, f, …) as the form body.
                    val form = Uri.parse(url(method, params)).encodedQuery.orEmpty().toByteArray(Charsets.UTF_8)
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.outputStream.use { it.write(form) }
                }
                // Reading responseCode sends the request; for POST the body has already been
                // written and its stream closed by use.
                val status = connection.responseCode
                // Error statuses are read from the error stream.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                // errorStream can be null when an error reply has no body, and the text is then
                // empty; pairing it with the status lets both leave the inner try.
                stream?.bufferedReader()?.use { it.readText() }.orEmpty() to status
            } catch (e: IOException) {
                // Only I/O failures while connecting, writing or reading are reworded here; the
                // status and JSON checks sit outside this try, so their own errors keep their
                // messages.
                throw SubsonicError("Cannot reach the server (${e.message}). Is Tailscale on?")
            }
            val (text, status) = body
            // The body of an error reply is read but dropped; the message carries only the code,
            // e.g. "The server answered HTTP 401".
            if (status !in 200..299) throw SubsonicError("The server answered HTTP $status")
            // Empty or malformed text, or a reply without the wrapper object, throws org.json's
            // JSONException rather than SubsonicError.
            val response = JSONObject(text).getJSONObject("subsonic-response")
            // Anything but an exact "ok", a missing status included, counts as failure; "Server
            // error" is used only when there is no error object at all.
            if (response.optString("status") != "ok") {
                throw SubsonicError(response.optJSONObject("error")?.optString("message") ?: "Server error")
            }
            response
        } finally {
            connection.disconnect()
        }
    }

    /** Cheap reachability + auth check; returns the server type and version. */
    fun ping(): String {
        val response = call("ping")
        // The type defaults to "Subsonic"; trim() drops the trailing space when serverVersion is
        // absent, leaving just "Subsonic".
        val type = response.optString("type", "Subsonic")
        val version = response.optString("serverVersion")
        return "$type $version".trim()
    }

    /** Every artist, flattened from the server's index groups. */
    fun artists(): List<Artist> {
        // getJSONObject throws when "artists" is missing; each index group holds its own artist
        // array, and flattening keeps group order.
        val index = call("getArtists").getJSONObject("artists")
        return index.optJSONArray("index").objects()
            .flatMap { it.optJSONArray("artist").objects() }
            .map { artist(it) }
    }

    /** One artist's albums. */
    fun artistAlbums(id: String): List<Album> =
        call("getArtist", listOf("id" to id)).getJSONObject("artist")
            .optJSONArray("album").objects().map { album(it) }

    /** An album's tracks, in server order. */
    fun albumSongs(id: String): List<Song> =
        call("getAlbum", listOf("id" to id)).getJSONObject("album")
            .optJSONArray("song").objects().map { song(it) }

    /** Every track of an artist, fetched album by album. */
    fun artistSongs(id: String): List<Song> = artistAlbums(id).flatMap { albumSongs(it.id) }

    /** One page of albums sorted by [type] (e.g. alphabeticalByName). */
    fun albums(type: String, size: Int = 500, offset: Int = 0): List<Album> =
        call("getAlbumList2", listOf("type" to type, "size" to "$size", "offset" to "$offset"))
            .getJSONObject("albumList2").optJSONArray("album").objects().map { album(it) }

    /** Every album in the library, paging through [albums] until a short page signals the end. */
    fun allAlbums(): List<Album> {
        // Collects every page; its size doubles as the next page's offset.
        val all = ArrayList<Album>()
        while (true) {
            // Asking from all.size makes each page start right after the previous one: offsets 0,
            // 500, 1000 and so on.
            val page = albums(type = "alphabeticalByName", offset = all.size)
            all += page
            // A page shorter than the 500 default ends the loop: 1200 albums take three calls
            // (500, 500, 200), and exactly 1000 take a third call that returns an empty page.
            if (page.size < 500) return all
        }
    }

    /** Full-text search over artists, albums and songs. */
    fun search(query: String): SearchResult {
        // Results are capped at 20 artists, 30 albums and 100 songs; no further pages are
        // requested.
        val result = call("search3", listOf(
            "query" to query, "artistCount" to "20", "albumCount" to "30", "songCount" to "100"
        )).getJSONObject("searchResult3")
        return SearchResult(
            artists = result.optJSONArray("artist").objects().map { artist(it) },
            albums = result.optJSONArray("album").objects().map { album(it) },
            songs = result.optJSONArray("song").objects().map { song(it) },
        )
    }

    /** Every playlist the server lists. */
    fun playlists(): List<Playlist> =
        call("getPlaylists").getJSONObject("playlists").optJSONArray("playlist").objects()
            .map { Playlist(it.getString("id"), it.optString("name"), it.optInt("songCount"), it.optInt("duration")) }

    /** A playlist's tracks, in order; duplicates of one track stay separate entries. */
    fun playlistSongs(id: String): List<Song> = playlist(id).second

    /** A playlist's name and tracks in one call — for when a caller needs both. */
    fun playlist(id: String): Pair<String, List<Song>> {
        // The name is an empty string when the server omits it.
        val p = call("getPlaylist", listOf("id" to id)).getJSONObject("playlist")
        return p.optString("name") to p.optJSONArray("entry").objects().map { song(it) }
    }

    /** Create a playlist populated with [songIds] in one call. */
    fun createPlaylist(name: String, songIds: List<String>) {
        // Each id becomes its own songId pair, so the playlist order follows songIds.
        val params = listOf("name" to name) + songIds.map { "songId" to it }
        call("createPlaylist", params, post = true)
    }

    /** Append songs to an existing playlist. */
    fun addToPlaylist(id: String, songIds: List<String>) {
        // Each id becomes its own songIdToAdd pair; ids already in the playlist are sent again
        // like any other.
        val params = listOf("playlistId" to id) + songIds.map { "songIdToAdd" to it }
        call("updatePlaylist", params, post = true)
    }

    /** Remove the tracks at [indexes] (playlist positions, so duplicates can be told apart). */
    fun removeFromPlaylist(id: String, indexes: List<Int>) {
        // Indexes are sent exactly as given, as positions, so each copy of a duplicated track can
        // be removed on its own.
        val params = listOf("playlistId" to id) + indexes.map { "songIndexToRemove" to it.toString() }
        call("updatePlaylist", params, post = true)
    }

    /** Rename a playlist. */
    fun renamePlaylist(id: String, name: String) {
        call("updatePlaylist", listOf("playlistId" to id, "name" to name), post = true)
    }

    /** Delete a playlist. */
    fun deletePlaylist(id: String) {
        call("deletePlaylist", listOf("id" to id), post = true)
    }

    /** Favorited tracks. */
    fun starred(): List<Song> =
        call("getStarred2").getJSONObject("starred2").optJSONArray("song").objects().map { song(it) }

    /** One track by id. */
    fun song(id: String): Song =
        song(call("getSong", listOf("id" to id)).getJSONObject("song"))

    /**
     * One track's stored per-song equalizer, or null when the response has none or its
     * `gainsDb` is absent or doesn't have 10 bands.
     */
    fun songEq(id: String): SongEq? {
        // A reply without a songEq object gives null before any field is read.
        val eq = call("getSongEq", listOf("id" to id)).optJSONObject("songEq") ?: return null
        val gains = eq.optJSONArray("gainsDb")
        // Exactly 10 bands are required; 9 or 11 give null rather than being padded or cut.
        return if (gains == null || gains.length() != 10) {
            null
        } else {
            // A band that isn't numeric reads as 0.0, and an empty preset becomes null.
            SongEq(
                preampDb = eq.optDouble("preampDb", 0.0).toFloat(),
                gainsDb = List(10) { gains.optDouble(it, 0.0).toFloat() },
                preset = eq.optString("preset").ifEmpty { null },
                source = eq.optString("source"),
                songs = eq.optInt("songs"),
            )
        }
    }

    /** Store a per-song equalizer on the server. Throws [SubsonicError] on failure. */
    fun setSongEq(id: String, preampDb: Float, gainsDb: List<Float>, preset: String?) {
        // Preamp and gains go into one JSON object, which is sent as a single string parameter
        // named eq.
        val eq = JSONObject()
            .put("preampDb", preampDb.toDouble())
            .put("gainsDb", JSONArray(gainsDb.map { it.toDouble() }))
        // The preset key is left out entirely when preset is null.
        preset?.let { eq.put("preset", it) }
        call("setSongEq", listOf("id" to id, "eq" to eq.toString()), post = true)
    }

    /** Delete every per-song equalizer, returning the server's `cleared` count. */
    fun clearSongEqs(): Int =
        call("clearSongEqs", post = true).optInt("cleared")

    /** The first structured lyrics the server resolved for a song, or null. */
    fun lyricsJson(id: String): JSONObject? {
        val response = call("getLyricsBySongId", listOf("id" to id))
        // Each step is null-safe, so a missing lyricsList, a missing structuredLyrics or an empty
        // array all give null.
        val lyrics = response.optJSONObject("lyricsList")?.optJSONArray("structuredLyrics")
        return lyrics?.optJSONObject(0)
    }

    /**
     * Song info plus its queue state (`pending` = resolution still in flight).
     * Returns (info, pending, problem) — info may be empty; problem is set when the
     * server reports a non-blank `problem`.
     */
    fun songInfoJson(id: String): Triple<JSONObject, Boolean, String?> {
        val response = call("getSongInfo", listOf("id" to id))
        // isNull is true for both a missing key and JSON null; blank text also becomes null, so
        // only a real message comes back.
        val problem = if (response.isNull("problem")) null
            else response.optString("problem").ifBlank { null }
        return Triple(
            response.optJSONObject("songInfo") ?: JSONObject(),
            response.optBoolean("pending"),
            problem,
        )
    }

    /** Lyrics sync correction in milliseconds, stored on the server. */
    fun setLyricsOffset(id: String, offsetMs: Long) {
        // The offset is sent as whole milliseconds, in a GET request.
        call("setLyricsOffset", listOf("id" to id, "offset" to offsetMs.toString()))
    }

    /** Report a song's lyrics to the server. */
    fun reportLyrics(id: String) {
        call("reportLyrics", listOf("id" to id))
    }

    /** Songs the server considers similar to the given one. */
    fun similarSongs(id: String, count: Int): List<Song> {
        val response = call("getSimilarSongs", listOf("id" to id, "count" to "$count"))
        // Safe calls carry a missing similarSongs object or song array through to objects() as
        // null.
        return response.optJSONObject("similarSongs")?.optJSONArray("song")
            .objects().map { song(it) }
    }

    /** Favorite ([star]) or unfavorite a track. */
    fun star(id: String, on: Boolean) {
        // One call either way; the flag only picks the endpoint name.
        call(if (on) "star" else "unstar", listOf("id" to id))
    }

    /**
     * Report a play to the server: a "now playing" ping ([submission] false) or the
     * scrobble itself ([submission] true), timestamped [atMs].
     */
    fun scrobble(id: String, submission: Boolean, atMs: Long = System.currentTimeMillis()) {
        // The flag is sent as "true" or "false", and atMs as milliseconds since the epoch in the
        // time parameter.
        call("scrobble", listOf("id" to id, "submission" to "$submission", "time" to "$atMs"))
    }

    /**
     * Holds the saved-connection helpers and the JSON parsers that the instance methods share.
     */
    companion object {
        // SharedPreferences file holding the saved connection.
        private const val PREFS = "server"

        /** A client for the saved connection, or null when nothing is saved yet. */
        fun saved(context: Context): Subsonic? {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Both url and key must be present for a client; the name is optional.
            val url = p.getString("url", null) ?: return null
            val key = p.getString("key", null) ?: return null
            return Subsonic(url, key)
        }

        /**
         * The url is stored exactly as given, so callers should pass it through normalize() first;
         * apply() writes to disk in the background.
         */
        fun save(context: Context, url: String, key: String, name: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("url", url).putString("key", key).putString("name", name).apply()
        }

        /**
         * clear() removes every key, the name included, so saved() then gives null and name()
         * gives "Server".
         */
        fun forget(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }

        /** The saved server name, or "Server" when none is saved. */
        fun name(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("name", null)?.ifBlank { null } ?: "Server"

        /** Accept a bare host:port and default to http://. */
        fun normalize(typed: String): String {
            val u = typed.trim().trimEnd('/')
            return if (u.startsWith("http://") || u.startsWith("https://")) u else "http://$u"
        }

        /**
         * getString throws when the id is missing; name defaults to an empty string and albumCount
         * to 0.
         */
        private fun artist(o: JSONObject) =
            Artist(o.getString("id"), o.optString("name"), o.optInt("albumCount"))

        /**
         * A year of 0 or no year becomes null, and an empty coverArt becomes null, so callers test
         * for null and never for empty strings.
         */
        private fun album(o: JSONObject) = Album(
            id = o.getString("id"),
            name = o.optString("name", o.optString("title")),
            artist = o.optString("artist"),
            year = o.optInt("year").takeIf { it > 0 },
            songCount = o.optInt("songCount"),
            coverArt = o.optString("coverArt").ifEmpty { null },
        )

        /**
         * Absent ids throw as in the parsers above; a track number of 0 or none becomes null, and
         * loudness stays null unless trackGain is present, rather than becoming the NaN optDouble
         * returns for a missing key.
         */
        private fun song(o: JSONObject) = Song(
            id = o.getString("id"),
            title = o.optString("title"),
            artist = o.optString("artist"),
            album = o.optString("album"),
            albumId = o.optString("albumId").ifEmpty { null },
            track = o.optInt("track").takeIf { it > 0 },
            duration = o.optInt("duration"),
            coverArt = o.optString("coverArt").ifEmpty { null },
            // Presence of "starred" means favorited.
            starred = o.has("starred"),
            // Track loudness from ReplayGain analysis, when present.
            gainDb = o.optJSONObject("replayGain")?.takeIf { it.has("trackGain") }
                ?.optDouble("trackGain")?.toFloat(),
        )
    }

}
