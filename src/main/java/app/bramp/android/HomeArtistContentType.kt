/*
 * Maps a list index to its artist, then returns that artist's content type.
 */
package app.bramp.android

internal class HomeArtistContentType(private val contentType: Function1<Artist, Any?>, private val items: List<Artist>) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
