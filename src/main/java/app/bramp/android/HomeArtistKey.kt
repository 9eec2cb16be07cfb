/*
 * Maps a list index to its artist, then returns that artist's key.
 */
package app.bramp.android

internal class HomeArtistKey(private val key: Function1<Artist, Any>, private val items: List<Artist>) : Function1<Int, Any> {
  override fun invoke(i: Int): Any = key(items[i])
}
