/*
 * Turns a key function of index and song into a lookup by index alone.
 */
package app.bramp.android

internal class SongListKey(
    val key: (Int, Song) -> Any,
    val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
