/*
 * Maps a list index to its album, then returns that album's content type.
 */
package app.bramp.android

private class HomeTabAlbumContentType(private val contentType: Function1<Album, Any?>, private val items: List<Album>) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
