/*
 * Turns a per-artist content-type function into a lookup by list index.
 */
package app.bramp.android

internal class ArtistItemContentType(
    private val contentType: (Artist) -> Any?,
    private val items: List<Artist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
