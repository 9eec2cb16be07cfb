/*
 * Draws row i of a lazy album list with AlbumRow and passes it an OpenAlbumAction for that album.
 */
package app.bramp.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AlbumListItem(
    private val items: List<Any?>,
    private val api: Subsonic,
    private val open: (Screen) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry must be an Album, and the remembered action is rebuilt only when open or
        // album changes.
        val album = items[i] as Album
        AlbumRow(
            api,
            album,
            remember(open, album) { OpenAlbumAction(open, album) },
        )
    }
}
