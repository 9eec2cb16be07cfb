/*
 * Maps each album to its id, for use as a key function.
 */
package app.bramp.android

internal object HomeTabAlbumId : Function1<Album, Any> {
  override fun invoke(it: Album): Any = it.id
}
