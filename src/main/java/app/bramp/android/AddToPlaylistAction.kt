/*
 * Calls api.addToPlaylist with this playlist's id and the stored ids, as a no-argument callback.
 */
package app.bramp.android

internal class AddToPlaylistAction(
    private val api: Subsonic,
    private val playlist: Playlist,
    private val ids: List<String>,
) : () -> Unit {
    override fun invoke() {
        api.addToPlaylist(playlist.id, ids)
    }
}
