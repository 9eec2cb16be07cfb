package app.bramp.android

// LazyColumn content type: every line shares the same (null) content type.
private class LyricLineContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Read only for its bounds check, so an out-of-range index still throws.
        items[i]
        return null
    }
}
