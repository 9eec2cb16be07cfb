package app.bramp.android

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves the currently-playing queue (every [MediaItem] + the index + position) and the play modes so
 * they can be restored later. JSON in SharedPreferences.
 */
class Resume(context: Context) {

  data class Saved(
    val items: List<MediaItem>,
    val index: Int,
    val positionMs: Long,
    /** Display name of the playlist being continued, or null. */
    val name: String?,
  )

  /**
   * Lightweight view of the saved queue: just the current track's title/artist/art, parsed from the
   * prefs JSON without rebuilding the full [MediaItem]s.
   */
  data class Shown(val title: String, val artist: String, val art: Uri?)

  private val prefs = context.getSharedPreferences("resume", Context.MODE_PRIVATE)

  /**
   * Replaces the whole saved queue, name, index and position in one edit.
   */
  fun save(player: Player) {
    val count = player.mediaItemCount
    /**
     * An empty player writes nothing, so the previously saved queue survives.
     */
    if (count == 0) return
    val arr = JSONArray()
    for (i in 0 until count) arr.put(toJson(player.getMediaItemAt(i)))
    prefs
      .edit()
      .putString("items", arr.toString())
      // The playlist's display name, or null.
      .putString("name", player.playlistMetadata.title?.toString())
      .putInt("index", player.currentMediaItemIndex)
      .putLong("position", player.currentPosition.coerceAtLeast(0))
      .apply()
  }

  /** Just the current index + position — cheap, for frequent progress saves (no big JSON). */
  fun savePosition(player: Player) {
    // The index and position may belong to a queue saved by an earlier save() call.
    if (player.mediaItemCount == 0) return
    prefs
      .edit()
      .putInt("index", player.currentMediaItemIndex)
      .putLong("position", player.currentPosition.coerceAtLeast(0))
      .apply()
  }

  /** Persist the play modes (shuffle + repeat) alongside the queue. */
  fun saveModes(player: Player) {
    prefs
      .edit()
      .putBoolean("shuffle", player.shuffleModeEnabled)
      .putInt("repeat", player.repeatMode)
      .apply()
  }

  /** Restore the play modes. */
  fun loadModes(player: Player) {
    player.shuffleModeEnabled = prefs.getBoolean("shuffle", false)
    player.repeatMode = prefs.getInt("repeat", Player.REPEAT_MODE_OFF)
  }

  /** The currently-saved track, or null if there's no saved queue. */
  fun current(): Shown? {
    // Missing or unparsable JSON yields null instead of throwing.
    val arr =
      runCatching { JSONArray(prefs.getString("items", null) ?: return null) }.getOrNull()
        ?: return null
    if (arr.length() == 0) return null
    // A stale index is clamped, e.g. index 7 with 3 items reads item 2.
    val o =
      arr.optJSONObject(prefs.getInt("index", 0).coerceIn(0, arr.length() - 1)) ?: return null
    return Shown(
      title = o.optString("title"),
      artist = o.optString("artist"),
      art = o.optString("art").takeIf { it.isNotEmpty() }?.let(Uri::parse),
    )
  }

  fun load(api: Subsonic): Saved? {
    val raw = prefs.getString("items", null) ?: return null
    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return null
    // Entries that fail to parse are dropped, and the index is clamped against what remains.
    val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> fromJson(api, o) } }
    if (items.isEmpty()) return null
    return Saved(
      items,
      prefs.getInt("index", 0).coerceIn(0, items.lastIndex),
      prefs.getLong("position", 0),
      prefs.getString("name", null),
    )
  }

  /**
   * Null strings put into a JSONObject remove the key, so optString reads them back as "".
   */
  private fun toJson(item: MediaItem): JSONObject {
    val m = item.mediaMetadata
    // ReplayGain dB rides in mediaMetadata.extras.
    val gain =
      m.extras
        ?.getFloat(Library.EXTRA_GAIN, Float.NaN) ?: Float.NaN
    return JSONObject()
      .put("id", item.mediaId)
      .put("title", m.title?.toString())
      .put("artist", m.artist?.toString())
      .put("album", m.albumTitle?.toString())
      .put("art", m.artworkUri?.toString())
      .put("duration", m.durationMs ?: 0L)
      .put("track", m.trackNumber ?: 0)
      .put("starred", m.extras?.getBoolean(Library.EXTRA_STARRED) ?: false)
      .put("albumId", m.extras?.getString(Library.EXTRA_ALBUM_ID) ?: "")
      .apply { if (!gain.isNaN()) put("gain", gain.toDouble()) }
  }

  private fun fromJson(api: Subsonic, o: JSONObject): MediaItem? {
    // Entries without an id cannot be streamed and are skipped.
    val mediaId = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
    // Only "song:" ids are restored; the stream id is the part before any '|'.
    val songId =
      mediaId.takeIf { it.startsWith("song:") }?.removePrefix("song:")?.substringBefore('|')
        ?: return null
    // The URI and cache key use the bare song id, while the full mediaId is kept.
    return MediaItem.Builder()
      .setMediaId(mediaId)
      .setUri(api.streamUrl(songId))
      .setCustomCacheKey(Downloads.cacheKey(songId))
      .setMediaMetadata(
        MediaMetadata.Builder()
          .setTitle(o.optString("title"))
          .setArtist(o.optString("artist"))
          .setAlbumTitle(o.optString("album"))
          .setSubtitle(o.optString("artist"))
          .setArtworkUri(o.optString("art").takeIf { it.isNotEmpty() }?.let(Uri::parse))
          .setDurationMs(o.optLong("duration").takeIf { it > 0 })
          .setTrackNumber(o.optInt("track").takeIf { it > 0 })
          .setExtras(
            Bundle().apply {
              putBoolean(Library.EXTRA_STARRED, o.optBoolean("starred"))
              // Without a stored "gain" key, "gainDb" stays absent rather than 0.
              if (o.has("gain")) putFloat(Library.EXTRA_GAIN, o.optDouble("gain").toFloat())
              o.optString("albumId").takeIf { it.isNotEmpty() }?.let { putString(Library.EXTRA_ALBUM_ID, it) }
            }
          )
          .setIsBrowsable(false)
          .setIsPlayable(true)
          .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
          .build()
      )
      .build()
  }
}
