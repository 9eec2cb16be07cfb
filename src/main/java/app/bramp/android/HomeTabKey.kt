package app.bramp.android

/**
 * `key` for lazy items: maps an item index to the key of the item at that index.
 */
internal class HomeTabKey<T>(private val key: (T) -> Any, private val items: List<T>) :
  Function1<Int, Any> {
  /**
   * Keys must be unique across items; an index outside items throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
