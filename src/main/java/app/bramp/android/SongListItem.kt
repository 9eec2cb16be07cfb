/*
 * Renders one song row; tapping it plays every song in list as media items tagged with from and
 * named name, starting at index i, and a remove callback, if any, is bound to that row's index.
 */
package app.bramp.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.media3.common.MediaItem

internal class SongListItem(
    private val items: List<Song>,
    private val api: Subsonic,
    private val stars: Map<String, Boolean>,
    private val from: String,
    private val menu: SongMenu,
    private val remove: ((Int) -> Unit)?,
    private val play: (List<MediaItem>, Int) -> Unit,
    private val list: List<Song>,
    private val name: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        SongRow(
            api,
            s,
            stars,
            Library.songItem(api, s, from),
            menu,
            remove?.let { d -> { d(i) } },
        ) { play(list.map { Library.songItem(api, it, from) }.named(name), i) }
    }
}
