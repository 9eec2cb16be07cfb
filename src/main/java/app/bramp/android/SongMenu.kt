/*
 * Bundles caller-supplied callbacks; two take a MediaItem, the others a string list or a string.
 */
package app.bramp.android

import androidx.media3.common.MediaItem

internal class SongMenu(
    val enqueue: (MediaItem) -> Unit,
    val playNext: (MediaItem) -> Unit,
    val addToPlaylist: (List<String>) -> Unit,
    val radio: (String) -> Unit,
)
