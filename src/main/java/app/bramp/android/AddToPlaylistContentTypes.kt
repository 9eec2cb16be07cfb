/*
 * Turns a per-item content-type function into a per-index one over items.
 */
package app.bramp.android

internal class AddToPlaylistContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index arrives untyped; any Number is truncated to Int before the lookup.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(i: Int): Any? = contentType(items[i])
}
