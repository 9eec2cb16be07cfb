/*
 * Gives every artist a null content type, whatever the artist.
 */
package app.bramp.android

internal object HomeArtistNoContentType : Function1<Artist, Nothing?> {
  override fun invoke(it: Artist): Nothing? = null
}
