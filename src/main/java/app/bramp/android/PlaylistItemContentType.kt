/*
 * Maps a list index to its playlist, then returns that playlist's content type.
 */
package app.bramp.android

internal class PlaylistItemContentType(private val contentType: Function1<Playlist, Any?>, private val items: List<Playlist>) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
