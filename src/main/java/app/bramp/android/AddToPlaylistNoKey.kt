package app.bramp.android

/**
 * Key function that always returns null, whatever item it gets.
 */
internal object AddToPlaylistNoKey : (Any?) -> Nothing? {
    override fun invoke(p0: Any?): Nothing? = null
}
