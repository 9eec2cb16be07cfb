/*
 * Supplies an album key function that returns null for every album.
 */
package app.bramp.android

internal object AlbumDefaultKey : (Album) -> Any? {
    override fun invoke(item: Album): Any? = null
}
