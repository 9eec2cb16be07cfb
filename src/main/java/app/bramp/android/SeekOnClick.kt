package app.bramp.android

// Invoked when the user taps a lyrics line: seeks the player to that line's position.
internal class SeekOnClick(private val seek: (Long) -> Unit, private val at: Long) : () -> Unit {
    /**
     * at is fixed at construction, so every tap seeks to the same position.
     */
    override fun invoke() = seek(at)
}
