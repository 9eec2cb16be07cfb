package app.bramp.android

internal class SongListContentType(
    val items: List<Song>,
) : (Int) -> Any? {
    // Rows carry no content type.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws, although only null is returned.
        items[index]
        return null
    }
}
