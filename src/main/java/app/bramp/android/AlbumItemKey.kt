/*
 * Turns a per-album key function into a lookup by list index.
 */
package app.bramp.android

internal class AlbumItemKey(
    private val key: (Album) -> Any,
    private val items: List<Album>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
