/*
 * Gives every playlist a null content type, whatever the playlist.
 */
package app.bramp.android

internal object PlaylistNoContentType : Function1<Playlist, Nothing?> {
  override fun invoke(it: Playlist): Nothing? = null
}
