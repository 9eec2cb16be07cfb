package app.bramp.android

internal class AlbumListContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The boxed index must be a Number, or this throws ClassCastException.
     */
    override fun invoke(p0: Any?): Any? = invoke((p0 as Number).toInt())

    fun invoke(i: Int): Any? = contentType(items[i])
}
