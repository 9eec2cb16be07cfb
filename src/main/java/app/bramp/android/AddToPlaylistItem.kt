/*
 * Draws row i of a lazy list of playlists as one clickable line of text. Tapping it builds an
 * AddToPlaylistClickAction, which starts the add through editPlaylist and then calls onClose.
 */
package app.bramp.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class AddToPlaylistItem(
    private val items: List<Any?>,
    private val context: Context,
    private val what: String,
    private val api: Subsonic,
    private val ids: List<String>,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry in items must be a Playlist; any other value throws ClassCastException.
        val playlist = items[i] as Playlist
        // Keyed on all six inputs, so the same handler object is kept across recompositions until
        // one of them changes.
        val onClick = remember(context, playlist, what, api, ids, onClose) {
            AddToPlaylistClickAction(
                context,
                playlist,
                what,
                onClose,
                api,
                ids
            )
        }
        // Long names are cut to one line with an ellipsis, and the vertical padding lies inside
        // the clickable area because padding comes after clickable.
        Text(
            text = playlist.name,
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 0.dp, vertical = 10.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
