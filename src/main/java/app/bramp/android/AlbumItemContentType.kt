/*
 * Turns a per-album content-type function into a lookup by list index.
 */
package app.bramp.android

internal class AlbumItemContentType(
    private val contentType: (Album) -> Any?,
    private val items: List<Album>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
