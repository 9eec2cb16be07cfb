/*
 * Renders one song row of a search result list; the row index and the search result go to the play
 * action, so playback can start at this song.
 */
package app.bramp.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.media3.common.MediaItem

internal class SearchTabSongItem(
    val items: List<Song>,
    val api: Subsonic,
    val stars: Map<String, Boolean>,
    val menu: SongMenu,
    val play: (List<MediaItem>, Int) -> Unit,
    val r: SearchResult,
    val memory: UiMemory,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items, or indexing throws.
        val s = items[i]
        SongRow(
            api,
            s,
            stars,
            Library.songItem(api, s),
            menu,
            onPlay = SearchPlayAction(play, r, i, api, memory)
        )
    }
}
