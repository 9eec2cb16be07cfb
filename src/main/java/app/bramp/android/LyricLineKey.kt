package app.bramp.android

// LazyColumn item key: applies the key function to the index and its item.
private class LyricLineKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Keys must be unique within the list, and an out-of-range i throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
