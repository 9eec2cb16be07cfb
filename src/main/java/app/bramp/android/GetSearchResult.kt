/*
 * Runs a server search for a controller and returns the albums and songs as one flat list; a
 * server error becomes an I/O error result.
 */
package app.bramp.android

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionError
import com.google.common.collect.ImmutableList

internal suspend fun PlaybackService.searchResult(
    query: String,
    params: MediaLibraryService.LibraryParams?
): LibraryResult<ImmutableList<MediaItem>> {
    val api = api() ?: return LibraryResult.ofError(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED)
    return try {
        val result = api.search(query)
        // Albums come first, then songs, each kept in the order the search result lists them; no
        // paging is applied.
        val items = result.albums.map { Library.albumItem(api, it) } +
            result.songs.map { Library.songItem(api, it) }
        LibraryResult.ofItemList(ImmutableList.copyOf(items), params)
    } catch (e: SubsonicError) {
        LibraryResult.ofError(SessionError.ERROR_IO)
    }
}
