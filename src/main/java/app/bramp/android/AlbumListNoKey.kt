/*
 * Key function returning null for any item passed in.
 */
package app.bramp.android

internal object AlbumListNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
