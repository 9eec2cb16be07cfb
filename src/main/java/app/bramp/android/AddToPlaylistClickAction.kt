/*
 * Click handler for one playlist row. It hands editPlaylist a "playlist:" key built from the id,
 * an "Added … to" message quoting the name, and an AddToPlaylistAction. It then calls onClose.
 */
package app.bramp.android

import android.content.Context

internal class AddToPlaylistClickAction(
    private val context: Context,
    private val playlist: Playlist,
    private val what: String,
    private val onClose: () -> Unit,
    private val api: Subsonic,
    private val ids: List<String>,
) : () -> Unit {
    override fun invoke() {
        editPlaylist(
            context,
            "playlist:" + playlist.id,
            "Added " + what + " to \"" + playlist.name + "\"",
            AddToPlaylistAction(api, playlist, ids)
        )
        onClose()
    }
}
