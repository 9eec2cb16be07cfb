/*
 * No-argument callback that opens an AlbumPage built from the album's id and name.
 */
package app.bramp.android

internal class OpenAlbumAction(
    private val open: (Screen) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        open(Screen.AlbumPage(album.id, album.name))
    }
}
