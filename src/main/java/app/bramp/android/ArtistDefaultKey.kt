/*
 * Supplies an artist key function that returns null for every artist.
 */
package app.bramp.android

internal object ArtistDefaultKey : (Artist) -> Any? {
    override fun invoke(item: Artist): Any? = null
}
