package app.bramp.android

import androidx.media3.common.MediaItem

/**
 * `key` for queue rows: the key of the row at an index, computed from its position and item.
 */
internal class QueueItemKey(private val key: (Int, MediaItem) -> Any, private val items: List<MediaItem>) : (Int) -> Any {
  /**
   * The key gets both position and item, so identical items can still get distinct keys.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
