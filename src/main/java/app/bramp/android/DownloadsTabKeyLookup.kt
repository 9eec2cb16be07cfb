/*
 * Private adapter turning a per-item key function into a lookup by list index.
 */
package app.bramp.android

private class DownloadsTabKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
