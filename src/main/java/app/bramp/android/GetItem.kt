/*
 * Fetches one song from the server for a controller's item request and returns it as a media item.
 */
package app.bramp.android

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.SessionError

internal suspend fun PlaybackService.getItem(mediaId: String): LibraryResult<MediaItem> {
    val api = api() ?: return LibraryResult.ofError(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED)
    // Example: "song:42|x" yields "42"; an ID without the prefix or '|' passes through unchanged.
    val songId = mediaId.removePrefix("song:").substringBefore('|')
    return try {
        LibraryResult.ofItem(Library.songItem(api, api.song(songId)), null)
    } catch (e: SubsonicError) {
        LibraryResult.ofError(SessionError.ERROR_IO)
    }
}
