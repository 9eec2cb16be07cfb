/*
 * Maps a list index to its album, then returns that album's key.
 */
package app.bramp.android

private class HomeTabAlbumKey(private val key: Function1<Album, Any>, private val items: List<Album>) : Function1<Int, Any> {
  override fun invoke(i: Int): Any = key(items[i])
}
