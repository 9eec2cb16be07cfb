/*
 * Gives every album a null content type, whatever the album.
 */
package app.bramp.android

private object HomeTabAlbumNoContentType : Function1<Album, Nothing?> {
  override fun invoke(it: Album): Nothing? = null
}
