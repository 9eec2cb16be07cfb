package app.bramp.android

/**
 * `contentType` for lazy items: maps an item index to the content type of the item at that index.
 */
internal class HomeTabContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
  /**
   * Reads items by index, so indices must stay within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
