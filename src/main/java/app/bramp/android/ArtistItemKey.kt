/*
 * Turns a per-artist key function into a lookup by list index.
 */
package app.bramp.android

internal class ArtistItemKey(
    private val key: (Artist) -> Any,
    private val items: List<Artist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
