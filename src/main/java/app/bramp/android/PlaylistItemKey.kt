/*
 * Maps a list index to its playlist, then returns that playlist's key.
 */
package app.bramp.android

internal class PlaylistItemKey(private val key: Function1<Playlist, Any>, private val items: List<Playlist>) : Function1<Int, Any> {
  override fun invoke(i: Int): Any = key(items[i])
}
