/*
 * Function object that maps every item, including null, to null.
 */
package app.bramp.android

internal object DownloadsTabNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
