/*
 * Plays every song of a search result as a queue named after the current search query, starting at
 * song i.
 */
package app.bramp.android

import androidx.media3.common.MediaItem

internal class SearchPlayAction(
    private val play: (List<MediaItem>, Int) -> Unit,
    private val result: SearchResult,
    private val i: Int,
    private val api: Subsonic,
    private val memory: UiMemory,
) : () -> Unit {
    override fun invoke(): Unit = play(
        result.songs.map { Library.songItem(api, it) }.named("Search: ${searchTabQuery(memory)}"),
        i,
    )
}
