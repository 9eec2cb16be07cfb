/*
 * A no-argument callback that passes the held album's page to open.
 */
package app.bramp.android

private class HomeTabAlbumPage(private val open: Function1<Screen, Unit>, private val album: Album) : Function0<Unit> {
  override fun invoke() {
    open(Screen.AlbumPage(album.id, album.name))
  }
}
