package app.bramp.android

/**
 * Null keys for every row, so rows are keyed by position.
 */
internal class IndexedDefaultKey<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still looked up, so an out-of-range index fails here.
        items[index]
        return null
    }
}
